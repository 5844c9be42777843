package chart;

import java.util.ArrayList;
import java.util.List;

/** One stacked bar: its title, shown under it, and its segments from the bottom up. */
public class BarSeries {
    private final String title;
    private final List<BarEntry> entries = new ArrayList<>();

    public BarSeries(String title) {
        this.title = title;
    }

    public void addEntry(BarEntry entry) {
        entries.add(entry);
    }

    public String getTitle() {
        return title;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }
}
