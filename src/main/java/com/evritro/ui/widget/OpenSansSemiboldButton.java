/*
 * Calls FontHelper.setSemiboldFont on itself once the Button is built, in the two-argument
 * constructor used for inflation.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.util.FontHelper;

/** A Button in Open Sans Semibold. */
public class OpenSansSemiboldButton extends Button {
    public OpenSansSemiboldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setSemiboldFont(this);
    }
}
