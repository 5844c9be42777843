/*
 * Read-only bundle of color and size values for styling. Every field is fixed by its initializer
 * and no setter exists, so all instances return the same values, such as Color.BLUE for the
 * highlight, Color.BLACK for text and 100 for both margins.
 */
package app.style;

import android.graphics.Color;

public class ColorStyle {

    private int highlightColor = Color.BLUE;
    private int marginTop      = 100;
    private int marginBottom   = 100;
    private int borderWidth    = 10;
    private int cornerRadius   = 20;
    private int textColor      = Color.BLACK;
    private int iconSize       = 30;
    private int paddingLeft    = 10;
    private int paddingRight   = 10;

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }
}
