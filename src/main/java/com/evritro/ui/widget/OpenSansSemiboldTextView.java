/*
 * Calls FontHelper.setSemiboldFont on itself once the TextView is built, in the two-argument
 * constructor used for inflation.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.FontHelper;

/** A TextView in Open Sans Semibold. */
public class OpenSansSemiboldTextView extends TextView {
    public OpenSansSemiboldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setSemiboldFont(this);
    }
}
