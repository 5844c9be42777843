package app.chart.model;

import app.chart.format.ChartAnimation;
import app.style.ColorStyle;

import java.util.List;

/**
 * What chart.LineGraphView draws: the paddings around the plot and the extra room above and beside
 * it (px), the y range and its grid step, one x label per value, and the data sets.
 */
public class ChartModel {
    private final int leftPadding;
    private final int topPadding;
    private final int rightPadding;
    private final int bottomPadding;
    private final int extraWidth;
    private final int extraHeight;
    private final int yMax;
    private final int yStep;
    private final String[] xLabels;
    private final List<ChartDataSet> dataSets;
    private ChartAnimation animation;
    private boolean filled;

    public ChartModel(int leftPadding, int topPadding, int rightPadding, int bottomPadding, int extraWidth,
            int extraHeight, int yMax, int yStep, String[] xLabels, List<ChartDataSet> dataSets) {
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
        this.rightPadding = rightPadding;
        this.bottomPadding = bottomPadding;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;
        this.yMax = yMax;
        this.yStep = yStep;
        this.xLabels = xLabels;
        this.dataSets = dataSets;
    }

    /** Its duration animates the lines from left to right; without one they are drawn at once. */
    public void setAnimation(ChartAnimation animation) {
        this.animation = animation;
    }

    public ChartAnimation getAnimation() {
        return animation;
    }

    /** The lines take their colours from the data sets. */
    public void setColorStyle(ColorStyle colorStyle) {
    }

    /** Draws the values as an area filled in the data set's colour under their line. */
    public void setDrawValues(boolean drawValues) {
        this.filled = drawValues;
    }

    public boolean isFilled() {
        return filled;
    }

    /** No background image: -1. */
    public int getBackgroundResId() {
        return -1;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public int getYMax() {
        return yMax;
    }

    public int getYStep() {
        return yStep;
    }

    public String[] getXLabels() {
        return xLabels;
    }

    public List<ChartDataSet> getDataSets() {
        return dataSets;
    }
}
