/*
 * Calls FontHelper.setRegularFont on itself as soon as the EditText is built, in the constructor
 * used for inflation.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.util.FontHelper;

/** A EditText in Open Sans Regular. */
public class OpenSansRegularEditText extends EditText {
    public OpenSansRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setRegularFont(this);
    }
}
