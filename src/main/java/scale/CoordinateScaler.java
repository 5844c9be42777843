package scale;

/**
 * Maps chart coordinates (origin at the plot's bottom-left, y up) onto a view's canvas (origin at
 * its top-left, y down). The origin lies originX from the left edge and originY above the bottom
 * edge of a view height pixels high; graph.GraphCanvas draws through the same mapping.
 */
public class CoordinateScaler {
    private final int height;
    private final int originX;
    private final int originY;

    public CoordinateScaler(int width, int height, int originX, int originY) {
        this.height = height;
        this.originX = originX;
        this.originY = originY;
    }

    public float scaleX(float x) {
        return originX + x;
    }

    public float scaleY(float y) {
        return height - originY - y;
    }
}
