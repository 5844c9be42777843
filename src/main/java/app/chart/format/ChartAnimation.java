package app.chart.format;

/**
 * How a ChartModel's values come onto the chart: type 1 draws them in linearly (the only kind
 * LineGraphView draws) over duration milliseconds.
 */
public class ChartAnimation {
    private final int duration;

    public ChartAnimation(int type, int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
