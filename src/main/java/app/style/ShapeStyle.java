/*
 * Holds the geometry of a shape (start and end points, stroke width and radius) plus an optional
 * ColorStyle that can be attached after construction.
 */
package app.style;

public class ShapeStyle {

    private int startX = 100;
    private int startY = 100;
    private int endX   = 100;
    private int endY   = 100;
    private int strokeWidth = 10;
    private int radius = 100;

    /**
     * Stays null until setColorStyle is called, so callers of getColorStyle must handle null.
     */
    private ColorStyle colorStyle = null;

    /**
     * The field initializers are always overwritten here, so those defaults never reach a caller.
     */
    public ShapeStyle(int startX, int startY, int endX, int endY, int strokeWidth, int radius) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
    }

    public ColorStyle getColorStyle() {
        return colorStyle;
    }

    public int getRadius() {
        return radius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStartX() {
        return startX;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    public int getStartY() {
        return startY;
    }

    public void setColorStyle(ColorStyle colorStyle) {

        this.colorStyle = colorStyle;
    }
}
