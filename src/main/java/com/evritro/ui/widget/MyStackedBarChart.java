/*
 * Keeps the series in a list that addSeries appends to before asking for a redraw. onDraw scales
 * every stack against the largest series total, and onTouchEvent maps a released tap's x back onto
 * the same equal-width slots that onDraw lays out.
 */
package com.evritro.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import chart.BarEntry;
import chart.BarSeries;
import chartlistener.BarClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one bar per series, side by side in the order added, its entries stacked from the bottom
 * in their colours, scaled so the highest bar fills the height, with the title under it. A tap on
 * a bar's column tells the listener its index.
 */
public class MyStackedBarChart extends View {
    /**
     * Shared by onDraw and onTouchEvent; getData hands out this same list, and changes made
     * through it do not call invalidate here.
     */
    private final List<BarSeries> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarClickListener listener;

    public MyStackedBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels; onDraw also uses this size as the unit for the title band and the top
        // margin.
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void addSeries(BarSeries series) {
        data.add(series);
        invalidate();
    }

    public List<BarSeries> getData() {
        return data;
    }

    public void setOnBarClickedListener(BarClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float text = paint.getTextSize();
        // Bars stand on a line two text heights above the bottom, which leaves a band for the
        // titles.
        float bottom = getHeight() - 2 * text;
        // Each series gets an equal share of the width; e.g. 300 px and 4 series give 75 px slots.
        float slot = (float) getWidth() / data.size();
        float max = 0;
        for (BarSeries s : data) {
            max = Math.max(max, total(s));
        }
        for (int i = 0; i < data.size(); i++) {
            float y = bottom;
            for (BarEntry e : data.get(i).getEntries()) {
                // The tallest stack reaches one text height below the top; e.g. bottom 200, text
                // 20, max 50 and value 25 give h = 90. All-zero totals give 0 instead of dividing
                // by zero.
                float h = max > 0 ? e.value / max * (bottom - text) : 0;
                paint.setColor(e.color);
                // The bar fills the middle 60% of its slot, 15 to 60 px for i = 0 in a 75 px slot.
                canvas.drawRect(slot * (i + 0.2f), y - h, slot * (i + 0.8f), y, paint);
                // Raises the base so the next entry stacks on this one.
                y -= h;
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(data.get(i).getTitle(), slot * (i + 0.5f), getHeight() - text / 2, paint);
        }
    }

    private static float total(BarSeries series) {
        float sum = 0;
        for (BarEntry e : series.getEntries()) {
            sum += e.value;
        }
        return sum;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !data.isEmpty()) {
            // Inverts the slot layout, with the int cast truncating: 4 series on 300 px and x =
            // 160 give 640 / 300 = 2.
            int index = (int) (event.getX() * data.size() / getWidth());
            if (listener != null && index >= 0 && index < data.size()) {
                listener.onBarClicked(index);
            }
            performClick();
        }
        // Returning true for ACTION_DOWN too keeps the rest of the gesture, including its
        // ACTION_UP, coming to this view.
        return true;
    }
}
