package graph;

/** One segment of a LineChartView: label, colour, share of the whole in percent, and how many px it stands out. */
public class LineGraphValue {
    public final String label;
    public final int color;
    public final float percent;
    public final int emphasis;

    public LineGraphValue(String label, int color, float percent, int emphasis) {
        this.label = label;
        this.color = color;
        this.percent = percent;
        this.emphasis = emphasis;
    }
}
