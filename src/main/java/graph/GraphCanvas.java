package graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import scale.CoordinateScaler;

/**
 * Draws on a view's canvas in chart coordinates: the origin lies originX from the left edge and
 * originY above the bottom edge, y grows upwards (the mapping of scale.CoordinateScaler).
 */
public class GraphCanvas {
    private final Canvas canvas;
    private final CoordinateScaler scaler;

    public GraphCanvas(Canvas canvas, int width, int height, int originX, int originY) {
        this.canvas = canvas;
        this.scaler = new CoordinateScaler(width, height, originX, originY);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        canvas.drawLine(scaler.scaleX(startX), scaler.scaleY(startY), scaler.scaleX(stopX), scaler.scaleY(stopY), paint);
    }

    public void drawCircle(float x, float y, float radius, Paint paint) {
        canvas.drawCircle(scaler.scaleX(x), scaler.scaleY(y), radius, paint);
    }

    public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
        canvas.drawBitmap(bitmap, scaler.scaleX(x), scaler.scaleY(y), paint);
    }

    public void drawText(String text, float x, float y, Paint paint) {
        canvas.drawText(text, scaler.scaleX(x), scaler.scaleY(y), paint);
    }
}
