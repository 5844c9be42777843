package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import graph.LineGraphSetting;
import graph.LineGraphValue;

/**
 * A horizontal strip across the view, on a thin base line in the main colour, split into segments
 * whose lengths are their shares in percent. A segment with emphasis is drawn that many px thicker,
 * with its label and share written above it in the main colour.
 */
public class LineChartView extends View {
    private final LineGraphSetting setting;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context, LineGraphSetting setting) {
        super(context);
        this.setting = setting;
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(4 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LineGraphSetting s = setting;
        float start = s.paddingLeft + s.offsetStart;
        float end = getWidth() - s.paddingRight - s.offsetEnd;
        float top = s.paddingTop + s.marginTop;
        float y = (top + getHeight() - s.paddingBottom - s.marginBottom + paint.getTextSize()) / 2;
        float thickness = paint.getStrokeWidth();
        paint.setColor(s.mainColor);
        canvas.drawRect(start, y - 1, end, y + 1, paint);
        float x = start;
        for (LineGraphValue v : s.values) {
            float length = (end - start) * v.percent / 100;
            float half = (thickness + v.emphasis) / 2;
            paint.setColor(v.color);
            canvas.drawRect(x, y - half, Math.max(x, x + length - s.gap), y + half, paint);
            if (v.emphasis > 0) {
                String text = v.label + " " + Math.round(v.percent) + "%";
                float center = Math.min(Math.max(x + length / 2, start + paint.measureText(text) / 2), end - paint.measureText(text) / 2);
                paint.setColor(s.mainColor);
                canvas.drawText(text, center, y - half - paint.getTextSize() / 2, paint);
            }
            x += length;
        }
    }
}
