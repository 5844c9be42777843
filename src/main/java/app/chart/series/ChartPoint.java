package app.chart.series;

/** One point of a ChartSeries: its x label and value. */
public class ChartPoint {
    public final String label;
    public final float value;

    public ChartPoint(String label, float value) {
        this.label = label;
        this.value = value;
    }
}
