/*
 * Calls FontHelper.setLightFont on itself right after the TextView is built, in the two-argument
 * constructor inflation uses.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.FontHelper;

/** A TextView in Open Sans Light. */
public class OpenSansLightTextView extends TextView {
    public OpenSansLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setLightFont(this);
    }
}
