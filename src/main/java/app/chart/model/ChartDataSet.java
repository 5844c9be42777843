package app.chart.model;

/** One line of a ChartModel: its colour and values, drawn with circle markers (no image: -1). */
public class ChartDataSet {
    private final int color;
    private final float[] values;

    public ChartDataSet(String name, int color, float[] values) {
        this.color = color;
        this.values = values;
    }

    public int getResId() {
        return -1;
    }

    public int getColor() {
        return color;
    }

    public float[] getValues() {
        return values;
    }
}
