package config;

import android.util.Log;

import app.chart.model.ChartDataSet;
import app.chart.model.ChartModel;

/** Checks a chart model before LineGraphView draws it and logs what would be drawn wrong. */
public final class ChartConfigurator {
    private final ChartModel model;

    private ChartConfigurator(ChartModel model) {
        this.model = model;
    }

    public static ChartConfigurator forModel(ChartModel model) {
        return new ChartConfigurator(model);
    }

    /** The x labels are laid one per value, so each data set should hold as many values as labels. */
    public void apply() {
        for (ChartDataSet set : model.getDataSets()) {
            if (set.getValues().length != model.getXLabels().length) {
                Log.w("ChartConfigurator", set.getValues().length + " values for " + model.getXLabels().length + " x labels");
            }
        }
    }
}
