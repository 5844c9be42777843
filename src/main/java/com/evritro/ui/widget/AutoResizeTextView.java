/*
 * Takes the size set in the layout as the upper bound. Each time the width or the text changes, it
 * measures the text with a copy of the paint, stepping down 1 px until the text fits inside the
 * compound paddings or reaches half that bound.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A one-line text view that shrinks its text, down to half its size, until the text fits. */
public class AutoResizeTextView extends TextView {
    /**
     * Read once in the constructor, and fit's own setTextSize calls never change it, so a shorter
     * text grows back.
     */
    private float maxSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fit(getWidth());
    }

    private void fit(int width) {
        int room = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the width is 0, so nothing is resized until onSizeChanged brings a real
        // width.
        if (maxSize == 0 || room <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxSize;
        paint.setTextSize(size);
        // With maxSize 40 px the loop stops at 20 px at the latest, even if the text is still too
        // wide.
        while (size > maxSize / 2 && paint.measureText(getText().toString()) > room) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
