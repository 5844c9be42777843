/*
 * Calls FontHelper.setRegularFont on itself as soon as the TextView is built, in the constructor
 * used for inflation.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.FontHelper;

/** A TextView in Open Sans Regular. */
public class OpenSansRegularTextView extends TextView {
    public OpenSansRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setRegularFont(this);
    }
}
