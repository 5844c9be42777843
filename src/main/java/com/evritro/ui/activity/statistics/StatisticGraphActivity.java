/*
 * Plots the totals of one expense category for the current car as a line chart, or shows an empty
 * message instead. onCreate reads the category from EXTRA_TYPE, then on App.dbQueue loads the
 * current car and picks a cursor query for that category. It hands the cursor to
 * App.backgroundExecutor, which turns each row into a point labelled by month, and finally posts
 * the show-or-hide decision to the main thread. The fields auto and cursor are written by the
 * database-queue task and read by the later background task, so that task must run after the query
 * is chosen.
 */
package com.evritro.ui.activity.statistics;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import app.db.AppDatabase;
import app.db.ExpensesTable;
import model.Auto;
import model.ExpenseRecord;
import app.network.ApiClient;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.activity.expenses.ExpensesActivity;
import com.evritro.ui.widget.OpenSansRegularTextView;
import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticGraphActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Formats a point's x label as the full month name and the year in the default locale; one
     * instance is shared by every activity and used from the background task.
     */
    public static final DateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy");

    private ImageView closeButton;
    private OpenSansRegularTextView listButton;
    private TextView emptyView;

    private ValueLineChart chart;
    private ExpensesTable expensesTable;
    /**
     * Set by the database-queue task, then iterated and closed by the background task; each
     * onCreate runs one query.
     */
    private Cursor cursor;
    /**
     * Category key from EXTRA_TYPE; it selects the query and is passed on unchanged when the list
     * button opens ExpensesActivity.
     */
    private String expenseType;

    private Auto auto;

    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        listButton = findViewById(R.id.list);
        listButton.setOnClickListener(this);
        emptyView = findViewById(R.id.empty_textView);
        chart = findViewById(R.id.cubiclinechart);
    }

    /**
     * Close finishes the activity; the list button opens the same category as a list by forwarding
     * EXTRA_TYPE.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.list) {
            Intent intent = new Intent(this, ExpensesActivity.class);
            intent.putExtra("EXTRA_TYPE", expenseType);
            startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_statistic_graph);
        Log.d("StatisticGraphActivity", "onCreate");
        expensesTable = new ExpensesTable();
        initViews();
        expenseType = getIntent().getStringExtra("EXTRA_TYPE");

        // Filled on the background executor and read on the main thread, with a
        // CopyOnWriteArrayList holding the points.
        ValueLineSeries series = new ValueLineSeries(new CopyOnWriteArrayList<ValueLinePoint>());
        series.setColor(ContextCompat.getColor(this, R.color.graphic_color));
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                auto = AppDatabase.getInstance().getCurrentAuto();
                // With no EXTRA_TYPE no query runs and no points are added, so the later check
                // shows the empty view.
                if (expenseType != null) {
                    if (expenseType.equals("petrol"))
                        cursor = expensesTable.selectAllPetrolLast12Month(auto.uid);
                    if (expenseType.equals("wash"))
                        cursor = expensesTable.selectAllWashLast12Month(auto.uid);
                    // Trip and parking share one query.
                    if (expenseType.equals("trip") || expenseType.equals("park"))
                        cursor = expensesTable.selectAllTripLast12Month(auto.uid);
                    if (expenseType.equals("service"))
                        cursor = expensesTable.selectAllServiceLast12Month(auto.uid);
                    if (expenseType.equals("finance"))
                        cursor = expensesTable.selectAllFinanceLast12Month(auto.uid);
                    if (expenseType.equals("other"))
                        cursor = expensesTable.selectAllOtherLast12Month(auto.uid);
                    App.backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            // Adds one point per row, in the order the cursor returns them.
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                ExpenseRecord expenseRecord = new ExpenseRecord();
                                expenseRecord.date = cursor.getString(cursor.getColumnIndex("date"));
                                expenseRecord.total = cursor.getDouble(cursor.getColumnIndex("total"));

                                try {
                                    // A null date leaves the calendar at the previous row's time,
                                    // or at the current time for the first row, so the point takes
                                    // that month's label.
                                    if (expenseRecord.date != null) {
                                        calendar.setTimeInMillis(ApiClient.dateFormat.parse(expenseRecord.date).getTime());
                                    }
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);

                                } catch (ParseException e) {
                                    // On a parse failure the truncation above is skipped and the
                                    // calendar keeps its previous value, so the label repeats the
                                    // previous row's month and year.
                                    e.printStackTrace();
                                }

                                // Only month and year reach the label, so two rows in the same
                                // month plot as two points with the same name.
                                long time = calendar.getTimeInMillis();
                                String labelX = monthYearFormat.format(time);
                                Log.e("StatisticGraphActivity", "Expense: " + labelX + " " + expenseRecord.total);
                                // The total is narrowed to float for the chart.
                                series.addPoint(new ValueLinePoint(labelX, (float) expenseRecord.total));

                            }
                            // Closed once every row has been read; the cursor is not used after
                            // this.
                            cursor.close();
                        }
                    });
                }
                // Views may only be touched on the main thread. The post is queued behind the
                // points on the single-thread background executor, so the check sees them all.
                App.backgroundExecutor.execute(() -> App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("StatisticGraphActivity", "series.getSeries().size() = " + series.getSeries().size());
                        // The chart needs at least two points; zero or one point shows the empty
                        // text instead.
                        if (series.getSeries().size() > 1) {
                            emptyView.setVisibility(View.GONE);
                            chart.setVisibility(View.VISIBLE);
                            chart.addSeries(series);
                            chart.startAnimation();
                        } else {
                            chart.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }));
            }
        });
    }
}
