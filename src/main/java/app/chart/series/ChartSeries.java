package app.chart.series;

import java.util.List;

/** The points of one line of a ValueLineChart, in order, and its colour. */
public class ChartSeries {
    private final List<ChartPoint> points;
    private int color;

    public ChartSeries(List<ChartPoint> points) {
        this.points = points;
    }

    public void addPoint(ChartPoint point) {
        points.add(point);
    }

    public List<ChartPoint> getSeries() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
