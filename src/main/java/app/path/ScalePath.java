package app.path;

import android.graphics.Path;

import scale.ApiClient;

/**
 * Callers give points in source coordinates. Only moveTo and lineTo pass them through the scaler;
 * other Path methods receive points unchanged.
 */
public class ScalePath extends Path {
    private ApiClient scaler;

    /**
     * The scaler is built once from the source and target sizes and never replaced.
     */
    public ScalePath(int srcW, int srcH, int dstW, int dstH) {
        this.scaler = new ApiClient(srcW, srcH, dstW, dstH);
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
