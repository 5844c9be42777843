/*
 * Draws a ring and a two-stroke tick, scaled to the smaller side of the view. setChecked(true)
 * runs a 600 ms animator from 0 to 1 whose updates store progress and redraw. onDraw draws the
 * first stroke over the first half of progress and the second stroke over the rest. Unchecking
 * sets progress to 0 at once, without animation.
 */
package com.evritro.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle that draws a tick when checked. Checking plays the tick; the listener hears the
 * animation, so its end can close a screen.
 */
public class CircleCheckBox extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Animator.AnimatorListener listener;
    /**
     * Ranges from 0 to 1, and 0.5 means the down stroke is whole while the up stroke has not
     * begun.
     */
    private float progress;
    private int borderColor = 0xFF43A047;
    private int tickColor = 0xFF43A047;

    public CircleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setTickColor(int color) {
        tickColor = color;
        invalidate();
    }

    public void setAnimatorListener(Animator.AnimatorListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        if (!checked) {
            progress = 0;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            // Each check builds a new animator, so a listener set after a check starts is heard
            // only on later checks.
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is 1/16 of the side, and the radius keeps that much off the edge. For
        // example, side 64 px gives a 4 px stroke and a 28 px radius, so the ring's outer edge
        // sits 2 px inside the view.
        paint.setStrokeWidth(size / 16);
        paint.setColor(borderColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2 - size / 16, paint);
        // the tick: down from (0.28, 0.52) to (0.45, 0.68), then up to (0.74, 0.36), drawn up to progress
        float x0 = getWidth() / 2f - size / 2, y0 = getHeight() / 2f - size / 2;
        // For example, progress 0.75 gives first 1 and second 0.5: the whole down stroke, and the
        // up stroke drawn halfway, to (0.595, 0.52).
        float first = Math.min(progress * 2, 1f), second = Math.max(progress * 2 - 1, 0f);
        paint.setColor(tickColor);
        canvas.drawLine(x0 + size * 0.28f, y0 + size * 0.52f, x0 + size * (0.28f + 0.17f * first), y0 + size * (0.52f + 0.16f * first), paint);
        if (second > 0) {
            canvas.drawLine(x0 + size * 0.45f, y0 + size * 0.68f, x0 + size * (0.45f + 0.29f * second), y0 + size * (0.68f - 0.32f * second), paint);
        }
    }
}
