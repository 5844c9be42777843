/*
 * Draws the image first, then centres the content description within the padding, shrinking the
 * text in proportion when the word is wider than the room.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView that writes its content description in white across its placeholder art: the
 * word on an image button.
 */
public class WordImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 sp in pixels, the size each draw starts from.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) {
            return;
        }
        String text = word.toString();
        // Reset on every draw, since an earlier draw may have shrunk the paint.
        paint.setTextSize(textSize);
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        float width = paint.measureText(text);
        if (width > room && width > 0) {
            // Scales the size so the word just fits: 120 px of text in 90 px of room gives 0.75 of
            // the size.
            paint.setTextSize(textSize * room / width);
        }
        float x = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit centred.
        float y = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(text, x, y, paint);
    }
}
