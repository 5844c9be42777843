package com.evritro.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.chart.series.ChartPoint;
import app.chart.series.ChartSeries;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each series as a line through its points, evenly spaced from left to right and scaled from
 * zero to the largest value, with a marker on each point and the labels under the x axis (a label
 * repeated by the next point is written once, and kept inside the view).
 */
public class ValueLineChart extends View {
    private final List<ChartSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shown = 1f;

    public ValueLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void addSeries(ChartSeries chartSeries) {
        series.add(chartSeries);
        invalidate();
    }

    /** Draws the lines in from left to right over one second. */
    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = paint.getTextSize();
        float left = 2 * text;
        float top = text;
        float right = getWidth() - 2 * text;
        float bottom = getHeight() - 2 * text;
        float max = 0;
        for (ChartSeries s : series) {
            for (ChartPoint p : s.getSeries()) {
                max = Math.max(max, p.value);
            }
        }
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(text / 8);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.save();
        canvas.clipRect(0, 0, left + (right - left) * shown + text, getHeight());
        for (ChartSeries s : series) {
            List<ChartPoint> points = s.getSeries();
            float step = points.size() > 1 ? (right - left) / (points.size() - 1) : 0;
            Path line = new Path();
            String lastLabel = null;
            for (int i = 0; i < points.size(); i++) {
                ChartPoint p = points.get(i);
                float x = left + i * step;
                float y = bottom - (max > 0 ? p.value / max : 0) * (bottom - top);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.getColor());
                canvas.drawCircle(x, y, text / 4, paint);
                if (p.label != null && !p.label.equals(lastLabel)) {
                    paint.setColor(Color.DKGRAY);
                    float half = paint.measureText(p.label) / 2;
                    canvas.drawText(p.label, Math.max(half, Math.min(x, getWidth() - half)), getHeight() - text / 2, paint);
                }
                lastLabel = p.label;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(s.getColor());
            canvas.drawPath(line, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }
}
