package graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import scale.ApiClient;

/**
 * Draws on a view's canvas in chart coordinates: the origin lies originX from the left edge and
 * originY above the bottom edge, y grows upwards (the mapping of scale.ApiClient).
 */
public class GraphCanvas {
    private final Canvas canvas;
    private final ApiClient at;

    public GraphCanvas(Canvas canvas, int width, int height, int originX, int originY) {
        this.canvas = canvas;
        this.at = new ApiClient(width, height, originX, originY);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        canvas.drawLine(at.scaleX(startX), at.scaleY(startY), at.scaleX(stopX), at.scaleY(stopY), paint);
    }

    public void drawCircle(float x, float y, float radius, Paint paint) {
        canvas.drawCircle(at.scaleX(x), at.scaleY(y), radius, paint);
    }

    public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
        canvas.drawBitmap(bitmap, at.scaleX(x), at.scaleY(y), paint);
    }

    public void drawText(String text, float x, float y, Paint paint) {
        canvas.drawText(text, at.scaleX(x), at.scaleY(y), paint);
    }
}
