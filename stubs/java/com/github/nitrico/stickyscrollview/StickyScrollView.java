package com.github.nitrico.stickyscrollview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * Stand-in for the sticky-header scroll view library (not served): the menu only casts its scroll
 * view to this type, so it scrolls as a NestedScrollView and keeps no header stuck.
 */
public class StickyScrollView extends NestedScrollView {
    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
