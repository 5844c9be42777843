package graph;

import java.util.List;

/**
 * What a LineChartView draws: its paddings (px), the room above and below the strip, the gap between
 * segments, the segments, the main colour (base line and text) and the offsets at the strip's start
 * and end.
 */
public class LineGraphSetting {
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final int paddingBottom;
    public final int marginTop;
    public final int marginBottom;
    public final int gap;
    public final List<LineGraphValue> values;
    public int mainColor;
    public int offsetStart;
    public int offsetEnd;

    public LineGraphSetting(int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int marginTop,
            int marginBottom, int gap, List<LineGraphValue> values) {
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.gap = gap;
        this.values = values;
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    public void setOffsetStart(int offsetStart) {
        this.offsetStart = offsetStart;
    }

    public void setOffsetEnd(int offsetEnd) {
        this.offsetEnd = offsetEnd;
    }
}
