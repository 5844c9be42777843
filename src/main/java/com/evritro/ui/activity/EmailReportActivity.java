/*
 * Lets the user pick a date range and asks the server to email an expense report for it. On a
 * fresh start, onCreate reads the current auto's expenses on dbQueue and uses the newest and
 * oldest dates as the end and start of the range. After recreation, the range is restored from the
 * saved bundle instead. The date containers open pickers that overwrite one bound, and the send
 * button formats both bounds for getEmailReport. The request counts as successful only when the
 * first element of the response list is "OK".
 */
package com.evritro.ui.activity;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.ExpensesTable;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.widget.AutoResizeTextView;
import com.evritro.ui.widget.FieldLinearLayout;

import model.Auto;

import api.ApiService;

import app.network.ApiClient;
import app.network.ApiManager;

import app.db.AppDatabase;

import app.util.MiscUtils;
import app.util.ViewUtils;

import dialog.DatePickerHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class EmailReportActivity extends BaseActivity implements View.OnClickListener {

    private AutoResizeTextView dateFromView;
    private AutoResizeTextView dateToView;

    private ImageView closeButton;

    private ExpensesTable repository = new ExpensesTable();

    private FieldLinearLayout dateFromContainer;
    private FieldLinearLayout dateToContainer;

    /**
     * Range bounds in epoch milliseconds. They are written by the dbQueue task and the pickers,
     * displayed with dateFormat, and saved across recreation.
     */
    private long fromMillis;
    private long toMillis;
    private TextView sendButton;


    /**
     * Routes clicks on the close button, the send button and both date containers to onClick.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        dateFromView = findViewById(R.id.date_from_value);
        dateFromContainer = findViewById(R.id.date_from_container);
        dateFromContainer.setOnClickListener(this);
        dateToView = findViewById(R.id.date_to_value);
        dateToContainer = findViewById(R.id.date_to_container);
        dateToContainer.setOnClickListener(this);

        LinearLayout content = findViewById(R.id.content);

        LinearLayout parent = findViewById(R.id.root_container);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.send) {
            final Auto auto = AppDatabase.getInstance().getCurrentAuto();

            // Progress is shown before the request and hidden in both callbacks. An error only
            // hides it and shows no dialog.
            showProgress();
            ApiService apiService = ApiClient.getApiService();

            DateFormat dateTimeFormat = MiscUtils.dateTimeFormat;

            // Both bounds use dateTimeFormat, the same format onCreate uses to parse the stored
            // expense dates.
            String from = dateTimeFormat.format(fromMillis);
            String to = dateTimeFormat.format(toMillis);

            enqueueRequest(apiService.getEmailReport(from, to), new ApiManager.Callback<List<String>>() {
                @Override
                public void onError(ApiManager.ErrorResult error) {
                    hideProgress();
                }

                @Override
                public void onSuccess(ApiManager.Result<List<String>> result) {
                    hideProgress();
                    List<String> reports = result.data;

                    // Any other outcome falls through to the unknown-error dialog. That covers
                    // null data, an empty list, a null first element, or a first element other
                    // than "OK".
                    boolean isSuccess = false;
                    if (reports != null) {
                        if (!reports.isEmpty()) {
                            String responseString = reports.get(0);
                            if (responseString != null) {
                                if (responseString.equals("OK")) {
                                    isSuccess = true;
                                    ActivityUtils.showInfoDialog(EmailReportActivity.this, getString(R.string.EmailReportVCtrl_title),
                                            getString(R.string.EmailReportVCtrl_reportWasSent));
                                }
                            }
                        }
                    }

                    if (!isSuccess) {
                        ActivityUtils.showInfoDialog(EmailReportActivity.this, getString(R.string.EmailReportVCtrl_title),
                                getString(R.string.error_unknown));
                    }
                }
            });

        } else if (v.getId() == R.id.date_from_container) {
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.setTimeInMillis(fromMillis);

            // Opens on the current start date, and both current bounds are passed to the helper as
            // well.
            DatePickerHelper.showDatePicker(this, selectedCalendar, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // Starts from the current time and replaces only the year, the zero-based
                    // month and the day, so the stored bound keeps the current time of day.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    fromMillis = calendar.getTimeInMillis();

                    dateFromView.setText(dateFormat.format(fromMillis));
                }
            }, fromMillis, toMillis);
        } else if (v.getId() == R.id.date_to_container) {
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.setTimeInMillis(toMillis);

            DatePickerHelper.showDatePicker(this, selectedCalendar, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    toMillis = calendar.getTimeInMillis();

                    dateToView.setText(dateFormat.format(toMillis));
                }
            }, fromMillis, toMillis);
        }
    }

    /**
     * Shows the short day name, two-digit day, full month name and four-digit year in the default
     * locale. It is static and shared, but only used on the main thread here.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMMM yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_report);


        initViews();
        repository = new ExpensesTable();

        // A null bundle means a fresh start, so the range is derived from the stored expenses;
        // otherwise the saved bounds are reused.
        if (savedInstanceState == null) {

            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    final Auto auto = AppDatabase.getInstance().getCurrentAuto();

                    // With no expenses for this auto, a toast is shown and both millis stay 0.
                    Cursor cursor = repository.selectAllDesc(auto.uid);
                    int count = cursor.getCount();
                    if (count == 0) {
                        cursor.close();
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.showToastById(App.getInstance(), R.string.all_noData);
                            }
                        });
                        return;
                    }

                    cursor.moveToFirst();

                    Log.d(tag, "column index date = " + cursor.getColumnIndex("date"));

                    // Rows are newest first: the first row gives the end of the range
                    String newestDate = cursor.getString(cursor.getColumnIndex("date"));
                    try {
                        // A date that fails to parse leaves toMillis unchanged and only prints the
                        // error.
                        toMillis = MiscUtils.dateTimeFormat.parse(newestDate).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The last row is the oldest expense, which gives the start of the range.
                    cursor.moveToLast();


                    String oldestDate = cursor.getString(cursor.getColumnIndex("date"));
                    try {
                        fromMillis = MiscUtils.dateTimeFormat.parse(oldestDate).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    cursor.close();

                    // The text is set through mainHandler so the views are updated on the main
                    // looper, not from the queued task.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateFromView.setText(dateFormat.format(fromMillis));
                            dateToView.setText(dateFormat.format(toMillis));
                        }
                    });
                }
            });
        } else {
            // These keys match the ones written in onSaveInstanceState.
            fromMillis = savedInstanceState.getLong("timeInMillisFrom");
            toMillis = savedInstanceState.getLong("timeInMillisTo");
            dateFromView.setText(dateFormat.format(fromMillis));
            dateToView.setText(dateFormat.format(toMillis));
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Saving both bounds here is what lets onCreate skip the database query after recreation.
        outState.putLong("timeInMillisFrom", fromMillis);
        outState.putLong("timeInMillisTo", toMillis);
    }
}
