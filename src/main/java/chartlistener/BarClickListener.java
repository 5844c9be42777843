package chartlistener;

/** Told the index of the bar tapped in a MyStackedBarChart. */
public interface BarClickListener {
    void onBarClicked(int index);
}
