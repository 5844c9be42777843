package chart;

/** One segment of a stacked bar: its value and colour. */
public class BarEntry {
    public final float value;
    public final int color;

    public BarEntry(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
