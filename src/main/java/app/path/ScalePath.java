package app.path;

import android.graphics.Path;

import scale.CoordinateScaler;

/**
 * Callers give points in chart coordinates. Only moveTo and lineTo pass them through the scaler;
 * other Path methods receive points unchanged.
 */
public class ScalePath extends Path {
    private CoordinateScaler scaler;

    /**
     * The scaler is built once from the view's size and the plot's origin and never replaced.
     */
    public ScalePath(int width, int height, int originX, int originY) {
        this.scaler = new CoordinateScaler(width, height, originX, originY);
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(this.scaler.scaleX(x), this.scaler.scaleY(y));
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(this.scaler.scaleX(x), this.scaler.scaleY(y));
    }
}
