/*
 * Calls FontHelper.setLightFont on itself right after the Button is built, in the constructor that
 * layout inflation uses.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.util.FontHelper;

/** A Button in Open Sans Light. */
public class OpenSansLightButton extends Button {
    public OpenSansLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setLightFont(this);
    }
}
