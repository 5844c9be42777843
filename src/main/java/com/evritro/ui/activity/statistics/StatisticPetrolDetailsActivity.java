/*
 * Lists and plots one fuel metric per month for the current car, with the metric picked by
 * EXTRA_SCREEN_TYPE. onCreate sets up the views, loads the car on App.dbQueue, and then on
 * App.backgroundExecutor takes the monthly usage list held by StatisticPetrolActivity, asking it
 * to parse the car's fuel records first when that list is null. Each monthly entry becomes a
 * PetrolItem carrying the computed value, its unit text, distance, cost and fueling count, and is
 * added to the shared items list. A main-thread post then reverses items, binds them to
 * PetrolDetailsAdapter and adds a LineGraphView that buildChart makes from the same list.
 */
package com.evritro.ui.activity.statistics;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.format.ChartAnimation;
import app.chart.model.ChartDataSet;
import app.chart.model.ChartModel;
import androidx.core.content.ContextCompat;
import app.db.AppDatabase;
import app.db.ExpensesTable;
import app.list.ListLoaderAdapter;
import model.Auto;
import model.Currency;
import app.style.ColorStyle;
import app.util.MiscUtils;
import app.util.ViewUtils;
import chart.LineGraphView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatisticPetrolDetailsActivity extends BaseActivity {

    private Auto auto;
    private ExpensesTable expensesTable;

    /**
     * Filled on the background executor, then reversed and handed to the adapter and the chart on
     * the main thread; the post puts these steps in that order.
     */
    private List<PetrolItem> items = new ArrayList<PetrolItem>();
    /**
     * Chooses the metric computed for each month, from EXTRA_SCREEN_TYPE. It is -1 when the extra
     * is absent, which matches no branch and leaves every value at 0 with no unit text.
     */
    private int screenType;

    private ViewGroup graphContainer;
    private PetrolDetailsAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Builds the chart from items in their current order, so it must run after items is reversed.
     * Example of the step argument: a largest value of 87.6 gives maxValue 88 and step 8; 7.4
     * gives 8 and step 8; values below 1, or none, give 1 and step 1.
     */
    private ChartModel buildChart() {
        // Paddings are given in dp and converted to pixels for the chart model.
        int leftPadding = ViewUtils.dpToPx(22);
        int topPadding = ViewUtils.dpToPx(5);
        int rightPadding = ViewUtils.dpToPx(40);
        int bottomPadding = ViewUtils.dpToPx(5);

        int labelPadding = ViewUtils.dpToPx(22);
        int labelTopPadding = ViewUtils.dpToPx(5);

        // Labels and points are index-aligned: entry i of each comes from the i-th item.
        String[] labelsY = new String[items.size()];
        float[] points = new float[items.size()];
        int maxValue = 1;
        int i = 0;
        for (PetrolItem item : items) {
            labelsY[i] = MiscUtils.getShortMonth(item.date);
            points[i] = (float) item.value;
            // Rounded up, so every value lies within the chart, e.g. 9.1 counts as 10. The
            // minimum of 1 keeps the grid step above 0.
            if (maxValue < Math.ceil(item.value)) {
                maxValue = (int) Math.ceil(item.value);
            }
            i++;
        }
        List<ChartDataSet> chartDataSetList = new ArrayList<>();

        // A single dataset with an empty name holds all the points.
        chartDataSetList.add(new ChartDataSet("", ContextCompat.getColor(this, R.color.petrol_green), points));

        ChartModel chartModel = new ChartModel(leftPadding, topPadding,
                rightPadding, bottomPadding, labelPadding, labelTopPadding,
                maxValue, maxValue < 10 ? maxValue : maxValue / 10,
                labelsY, chartDataSetList);
        chartModel.setAnimation(new ChartAnimation(1, 2000));
        ColorStyle style = new ColorStyle();
        chartModel.setColorStyle(style);
        chartModel.setDrawValues(true);
        return chartModel;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_statistic_petrol_details);
        expensesTable = new ExpensesTable();
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        // The title is optional; without it the layout's own text stays.
        String title = getIntent().getStringExtra("EXTRA_TITLE");
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        screenType = getIntent().getIntExtra("EXTRA_SCREEN_TYPE", -1);
        recyclerView = findViewById(R.id.list);
        adapter = new PetrolDetailsAdapter();
        adapter.setEmptyMessage(getString(R.string.expenseLVCtrl_costsListIsEmpty));
        recyclerView.setAdapter(adapter);

        graphContainer = findViewById(R.id.layoutGraphView);

        // The car is loaded on the database queue, and the usage work then runs on the background
        // executor once the car is known.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                // get current car
                auto = AppDatabase.getInstance().getCurrentAuto();

                App.backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reuses the list StatisticPetrolActivity already holds. Otherwise
                        // parseUsage fills it, and it is read back after the call.
                        ArrayList<StatisticPetrolActivity.MonthlyUsage> monthlyUsages = StatisticPetrolActivity.monthlyUsage;
                        if (monthlyUsages == null) {
                            // Without a current car nothing is parsed, no items are added, and the
                            // list and chart stay empty.
                            if (auto != null) {
                                Cursor cursor = expensesTable
                                        .selectAllPetrolOrderProbeg(auto.uid);
                                AppDatabase.getDistanceUnit(auto);
                                StatisticPetrolActivity.parseUsage(auto, cursor,
                                        false);
                                monthlyUsages = StatisticPetrolActivity.monthlyUsage;
                            }
                        }
                        // Read once per screen; when no currency is set, the cost-based unit texts
                        // are empty.
                        Currency currency = AppDatabase.getInstance().getCurrentCurrency();
                        if (monthlyUsages != null) {
                            for (StatisticPetrolActivity.MonthlyUsage mu : monthlyUsages) {
                                PetrolItem item = new PetrolItem();
                                // total carries the year and date the month; the adapter shows
                                // them as the short month above the year.
                                item.total = mu.year;
                                item.date = mu.month;
                                item.km = mu.distance;
                                // screen types: 0 volume per 100 distance units, 1 volume, 2 cost per distance,
                                // 3 cost per volume, 4 distance per volume
                                if (screenType == 0) {
                                    // The arithmetic is done in double because of 100.0, e.g.
                                    // litres 45 and distance 600 give 45 * 100 / 600 = 7.5.
                                    item.value = mu.litres * 100.0 / mu.distance;
                                    item.detail = AppDatabase.getVolumeUnit(auto) + " / 100" + AppDatabase.getDistanceUnit(auto);
                                } else if (screenType == 1) {
                                    item.value = mu.litres;
                                    item.detail = AppDatabase.getVolumeUnit(auto);
                                } else if (screenType == 2) {
                                    item.value = (mu.total) / (mu.distance);
                                    item.detail = currency != null ? currency.disp + " / " + AppDatabase.getDistanceUnit(auto) : "";
                                } else if (screenType == 3) {
                                    item.value = (mu.total) / (mu.litres);
                                    item.detail = currency != null ? currency.disp + " / " + AppDatabase.getVolumeUnit(auto) : "";
                                    // A negative km makes the adapter hide the distance value and
                                    // its label on cost-per-volume rows.
                                    item.km = -1;
                                } else if (screenType == 4) {
                                    item.value = (mu.distance) / (mu.litres);
                                    item.detail = AppDatabase.getDistanceUnit(auto) + " / " + AppDatabase.getVolumeUnit(auto);
                                }
                                // Cost and fueling count are copied for every screen type,
                                // including one that matches no branch.
                                item.cost = mu.total;
                                item.fuelingCount = mu.fuelingCount;

                                items.add(item);
                            }
                        }
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reversal happens on the main thread after all items are added,
                                // so the list and the chart show months in the opposite order to
                                // monthlyUsage.
                                Collections.reverse(items);
                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();

                                // Built from the reversed items; each run adds another graph view
                                // to the container.
                                ChartModel chartModel = buildChart();
                                graphContainer.addView(new LineGraphView(StatisticPetrolDetailsActivity.this, chartModel));
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * One list row and one chart point; value and detail hold the selected metric and its unit
     * text.
     */
    static class PetrolItem {
        long km;
        double value;
        double cost;
        int fuelingCount;
        public int date;
        public int total;
        String detail;
    }

    private static class PetrolDetailsAdapter extends ListLoaderAdapter<PetrolItem, PetrolDetailsAdapter.ViewHolder> {
        @Override
        public ViewHolder createItemViewHolder(final ViewGroup parent) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistic_petrol, parent, false));
        }

        @Override
        public void bindItemViewHolder(final ViewHolder holder, final PetrolItem petrolItem) {
            // Shows the short month name above the year held in total.
            holder.dateText.setText(MiscUtils.getShortMonth(petrolItem.date)+"\n"+petrolItem.total);
            // Cost-per-volume rows carry km -1, which hides both distance views.
            if (petrolItem.km < 0) {
                holder.kmValue.setVisibility(View.INVISIBLE);
                holder.kmText.setVisibility(View.INVISIBLE);
            } else {
                holder.kmValue.setVisibility(View.VISIBLE);
                holder.kmValue.setText(String.valueOf(petrolItem.km));
            }
            holder.volumeValue.setText(String.valueOf(MiscUtils.round(petrolItem.value, 2)));
            holder.volumeText.setText(petrolItem.detail);
            holder.priceValue.setText(MiscUtils.formatMoney(petrolItem.cost));
            // The plural form is chosen by fuelingCount, and the same count fills the placeholder.
            holder.fuelingText.setText(holder.itemView.getResources().getQuantityString(R.plurals.fueling_plurals, petrolItem.fuelingCount, petrolItem.fuelingCount));
        }

        /**
         * Holds the row's views, looked up once when the item layout is inflated.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView volumeValue;
            TextView volumeText;
            TextView kmValue;
            TextView kmText;
            TextView priceValue;
            TextView fuelingText;


            ViewHolder(View convertView) {
                super(convertView);
                dateText = convertView.findViewById(R.id.date_text);
                volumeValue = convertView.findViewById(R.id.volume_value);
                volumeText = convertView.findViewById(R.id.volume);
                kmValue = convertView.findViewById(R.id.km_value);
                kmText = convertView.findViewById(R.id.km);
                priceValue = convertView.findViewById(R.id.price_value);
                fuelingText = convertView.findViewById(R.id.fueling);
            }
        }
    }
}
