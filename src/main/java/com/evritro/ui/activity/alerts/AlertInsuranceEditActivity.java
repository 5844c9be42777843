/*
 * Creates or edits one reminder record for the current car. onCreate reads an id, a title and a
 * reminder type from the Intent, fills the form, and loads the car and any saved reminder on
 * App.dbQueue before applying them on App.mainHandler. The two toggle views byTimeView and
 * byDistView decide which fields a save requires and which numeric type is written, and
 * updateTypeHint keeps the hint text in step with them. A valid save passes the typed values to
 * SaveTask on App.dbQueue. SaveTask reads the remaining state back through the package-private
 * getters. Its last step checks circleCheckBox, and the end of that animation finishes the
 * activity.
 */
package com.evritro.ui.activity.alerts;

import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.AppDatabase;
import app.db.UserReminders;
import app.util.MiscUtils;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.FieldLinearLayout;

import model.Auto;
import model.Reminder;

import dialog.DatePickerHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every click on this screen goes through onClick, which branches on the view id.
 */
public class AlertInsuranceEditActivity extends BaseActivity implements View.OnClickListener {

    private TextView saveButton;
    private ImageView closeButton;
    private CircleCheckBox circleCheckBox;
    private FrameLayout circleCheckBoxContainer;
    private LinearLayout contentContainer;

    private EditText nameValue;
    private EditText mileageValue;
    private EditText distRepeatValue;
    private EditText noteValue;

    private TextView byDistView;
    private TextView byTimeView;
    private TextView hintView;
    private TextView firstByTimeValue;
    private TextView lastEventView;
    private TextView distRepeatView;
    private TextView timeRepeatValue;
    private TextView aboutWhatView;
    private TextView remind1View;
    private TextView remind2View;
    private TextView remind3View;
    private TextView remind4View;
    private TextView remind5View;

    private FieldLinearLayout firstByTimeContainer;
    private FieldLinearLayout lastEventContainer;
    private LinearLayout timeRepeatContainer;
    private LinearLayout distRepeatContainer;
    private LinearLayout noteContainer;
    private LinearLayout toContainer;

    /**
     * Holds null until the dbQueue task in onCreate has loaded the current car. SaveTask reads its
     * uid when it writes the reminder.
     */
    private Auto carData;
    /**
     * Index into the list that buildRepeatLabels returns. It is loaded from reminder.timePeriod
     * and passed as the last argument of SaveTask's repository calls.
     */
    private int repeatIndex;

    /**
     * Used only for what the screen shows, with a short weekday, the day, the full month name and
     * a four-digit year in the default locale. Stored values go through MiscUtils.dateTimeFormat
     * instead.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd MMMM yyyy");
    private UserReminders alertRepository;

    private String title;
    private int reminderTypeId;
    /**
     * -1 marks a new reminder. start sends -1 for a null id, and SaveTask inserts on -1 and
     * updates on any other value.
     */
    private long alertId;
    /**
     * The chosen date in epoch milliseconds. It stays 0 until a date is picked or loaded, and
     * while it is 0 the date picker opens on today.
     */
    private long dateMillis;

    /**
     * Holds the codes "1" to "5" of the selected remind views, in click or load order. SaveTask
     * joins them with commas into the reminder's subtype.
     */
    private ArrayList<String> selectedReminders = new ArrayList<>();

    /**
     * Must run after setContentView, because every lookup here needs the inflated layout. Clicks
     * on the toggles, field rows, remind views and buttons all come back to onClick.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        RelativeLayout toolbarContainer = findViewById(R.id.toolbar_container);
        circleCheckBox = findViewById(R.id.circle_check_box);
        circleCheckBoxContainer = findViewById(R.id.circle_check_box_container);

        TextView nameView = findViewById(R.id.name);
        nameValue = findViewById(R.id.name_value);
        LinearLayout nameContainer = findViewById(R.id.name_container);

        byTimeView = findViewById(R.id.byTime);
        byTimeView.setOnClickListener(this);
        byDistView = findViewById(R.id.byDist);
        byDistView.setOnClickListener(this);
        hintView = findViewById(R.id.hint);
        LinearLayout hintContainer = findViewById(R.id.hint_container);

        TextView firstByTimeView = findViewById(R.id.firstByTime);
        firstByTimeValue = findViewById(R.id.firstByTime_value);
        firstByTimeContainer = findViewById(R.id.firstByTime_container);
        firstByTimeContainer.setOnClickListener(this);

        lastEventView = findViewById(R.id.lastEvent);
        mileageValue = findViewById(R.id.mileage_value);
        lastEventContainer = findViewById(R.id.lastEvent_container);
        lastEventContainer.setOnClickListener(this);

        TextView fuelTypeView = findViewById(R.id.fuel_type);
        timeRepeatValue = findViewById(R.id.timeRepeat_value);
        timeRepeatContainer = findViewById(R.id.timeRepeat_container);
        timeRepeatContainer.setOnClickListener(this);

        distRepeatView = findViewById(R.id.distRepeat);
        distRepeatValue = findViewById(R.id.distRepeat_value);
        distRepeatContainer = findViewById(R.id.distRepeat_container);
        distRepeatContainer.setOnClickListener(this);

        TextView noteView = findViewById(R.id.note);
        noteValue = findViewById(R.id.note_value);
        noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);

        contentContainer = findViewById(R.id.content);

        aboutWhatView = findViewById(R.id.alert_aboutWhat);
        remind1View = findViewById(R.id.alert_remind_1);
        remind1View.setOnClickListener(this);
        remind3View = findViewById(R.id.alert_remind_3);
        remind3View.setOnClickListener(this);
        remind5View = findViewById(R.id.alert_remind_5);
        remind5View.setOnClickListener(this);
        remind2View = findViewById(R.id.alert_remind_2);
        remind2View.setOnClickListener(this);
        remind4View = findViewById(R.id.alert_remind_4);
        remind4View.setOnClickListener(this);
        toContainer = findViewById(R.id.to_container);

        // The only effect of this listener is to close the screen when circleCheckBox finishes
        // animating. SaveTask starts that animation by calling setChecked(true) as its last step.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * A null alertId opens the screen for a new reminder and is sent as -1. onCreate makes a
     * non-empty title read-only.
     */
    public static void start(Activity activity, Long alertId, String title, int  reminderTypeId) {
        activity.startActivity(
                new Intent(activity, AlertInsuranceEditActivity.class)
                        .putExtra("EXTRA_ID", alertId == null ? -1L : alertId)
                        .putExtra("EXTRA_TITLE", title)
                        .putExtra("EXTRA_REMINDER_TYPE_ID", reminderTypeId)

        );
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.save) {
            // Clears the selected state of both rows before validating, so flagged and selected
            // looks do not mix.
            firstByTimeContainer.setSelected(false);
            lastEventContainer.setSelected(false);

            // When byTimeView is not selected a date is required, and when byDistView is not
            // selected a mileage is required. With both selected, both are required. Each empty
            // required field is flagged and the save stops.
            if (byTimeView.isSelected() && byDistView.isSelected()) {
                if (firstByTimeValue.getText().length() == 0) {
                    firstByTimeContainer.setError(true);
                }

                if (mileageValue.getText().length() == 0) {
                    lastEventContainer.setError(true);
                }

                if (firstByTimeValue.getText().length() == 0 || mileageValue.getText().length() == 0)
                    return;
            } else if (!byTimeView.isSelected() && firstByTimeValue.getText().length() == 0) {
                firstByTimeContainer.setError(true);
                return;
            } else if (!byDistView.isSelected() && mileageValue.getText().length() == 0) {
                lastEventContainer.setError(true);
                return;
            }
            // Uses 3 for neither toggle, 2 for byTimeView and 1 for byDistView. The load code in
            // onCreate maps the type back with the same numbers, so both places must change
            // together.
            int alertType;
            // Worked cases: byTime on and byDist off gives 2, byDist on alone gives 1, and both on
            // also gives 2 because byTimeView is checked first.
            if (!byTimeView.isSelected() && !byDistView.isSelected())
                alertType=3;
            else
                alertType = byTimeView.isSelected() ?
                        2 :
                        byDistView.isSelected() ? 1 : 0;

            // The fields are read here on the main thread, so SaveTask gets plain values for these
            // four instead of views.
            int mileage = MiscUtils.parseInt(mileageValue.getText().toString());
            int distRepeat = MiscUtils.parseInt(distRepeatValue.getText().toString());
            String title = nameValue.getText().toString();
            String note = noteValue.getText().toString();
            // The write is only queued here. The screen stays open until SaveTask's final posted
            // step checks circleCheckBox.
            App.dbQueue.execute(new SaveTask(AlertInsuranceEditActivity.this, alertType, title, mileage, distRepeat, note));
        } else if (v.getId() == R.id.byTime) {
            // Each toggle flips its own state, clears its row's selected look and refreshes the
            // hint so that the hint matches the new combination.
            firstByTimeContainer.setSelected(false);
            byTimeView.setSelected(!byTimeView.isSelected());
            updateTypeHint();
        } else if (v.getId() == R.id.byDist) {
            lastEventContainer.setSelected(false);
            byDistView.setSelected(!byDistView.isSelected());
            updateTypeHint();
        }  else if (v.getId() == R.id.alert_remind_1) {
            // The view's selected state and the list change together. A click can therefore only
            // add a code that is absent and remove one that is present, which keeps the list free
            // of duplicates.
            remind1View.setSelected(!remind1View.isSelected());
            if (remind1View.isSelected()) selectedReminders.add("1");
            else selectedReminders.remove("1");

        }else if (v.getId() == R.id.alert_remind_3) {
            remind3View.setSelected(!remind3View.isSelected());
            if (remind3View.isSelected()) selectedReminders.add("3");
            else selectedReminders.remove("3");
        }else if (v.getId() == R.id.alert_remind_5) {
            remind5View.setSelected(!remind5View.isSelected());
            if (remind5View.isSelected()) selectedReminders.add("5");
            else selectedReminders.remove("5");
        }else if (v.getId() == R.id.alert_remind_2) {
            remind2View.setSelected(!remind2View.isSelected());
            if (remind2View.isSelected()) selectedReminders.add("2");
            else selectedReminders.remove("2");
        }else if (v.getId() == R.id.alert_remind_4) {
            remind4View.setSelected(!remind4View.isSelected());
            if (remind4View.isSelected()) selectedReminders.add("4");
            else selectedReminders.remove("4");
        } else if (v.getId() == R.id.firstByTime_container) {
            ViewUtils.hideKeyboard(AlertInsuranceEditActivity.this);
            // Opens the picker on the saved date, or on today when dateMillis is still 0.
            Calendar focusCal = Calendar.getInstance();
            if (dateMillis > 0) {
                focusCal.setTimeInMillis(dateMillis);
            }

            DatePickerHelper.showDatePicker(AlertInsuranceEditActivity.this, focusCal, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Calendar.getInstance starts at the current moment and only year, month and
                    // day are replaced, so dateMillis also carries the time of day at which the
                    // date was picked.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    firstByTimeValue.setText(dateFormat.format(cal.getTimeInMillis()));
                    dateMillis = cal.getTimeInMillis();
                }

            });
        } else if (v.getId() == R.id.timeRepeat_container) {
            // The labels are rebuilt on each open. The picked index matches buildRepeatLabels'
            // order, which is the value saved as the repeat period.
            final List<String> labels = buildRepeatLabels();
            popupWindow = ActivityUtils.showStringPopup(AlertInsuranceEditActivity.this, v,
                    labels, new ActivityUtils.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int index) {
                            repeatIndex = index;
                            timeRepeatValue.setText(labels.get(index));
                        }
                    });
        } else if (v.getId() == R.id.lastEvent_container) {
            // Tapping one of these rows only moves focus to its edit field.
            mileageValue.requestFocus();
        } else if (v.getId() == R.id.distRepeat_container) {
            distRepeatValue.requestFocus();
        } else if (v.getId() == R.id.note_container) {
            noteValue.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_insurance_edit);
        initViews();

        alertRepository = new UserReminders();
        // A missing id defaults to -1, which means a new reminder. A missing type defaults to -1,
        // which hides the remind-days section below.
        alertId = getIntent().getLongExtra("EXTRA_ID", -1L);
        title = getIntent().getStringExtra("EXTRA_TITLE");
        reminderTypeId=getIntent().getIntExtra("EXTRA_REMINDER_TYPE_ID",-1);

        nameValue.setText(title);
        // TextUtils.isEmpty is true for null as well as "", so only a missing or empty title
        // leaves the name editable.
        nameValue.setEnabled(TextUtils.isEmpty(title));

        // Only reminder type 2 shows the "about what" label and the row of remind-day choices.
        if (reminderTypeId==2){
            aboutWhatView.setVisibility(View.VISIBLE);
            toContainer.setVisibility(View.VISIBLE);
        }
        else {
            aboutWhatView.setVisibility(View.GONE);
            toContainer.setVisibility(View.GONE);
        }



        // Both toggles start selected, which leaves the hint empty. Loading a saved reminder
        // resets them from its type.
        byTimeView.setSelected(true);
        byDistView.setSelected(true);

        // The car is read off the main thread. The two labels get its distance unit once the
        // posted runnable runs on the main thread.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                carData = AppDatabase.getInstance().getCurrentAuto();
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastEventView.setText(String.format(getString(R.string.alertEditVCtrl_lastEvent), AppDatabase.getDistanceUnit(carData)));
                        distRepeatView.setText(String.format(getString(R.string.alertEditVCtrl_distRepeat), AppDatabase.getDistanceUnit(carData)));
                    }
                });
            }
        });




        // For an existing reminder the remind views start cleared, and the load below selects only
        // those listed in the saved subtype.
        if (alertId != -1L) {
            remind1View.setSelected(false);
            remind3View.setSelected(false);
            remind5View.setSelected(false);
            remind2View.setSelected(false);
            remind4View.setSelected(false);


            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    final Reminder reminder = alertRepository.selectById(alertId);
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no reminder found the array stays empty, so the loop does
                            // nothing.
                            String[] reminders = new String[]{};
                            if (reminder != null) {
                                // For example, a subtype of "1,3" selects remind1View and
                                // remind3View and adds "1" and "3" to selectedReminders. Unknown
                                // codes are skipped by the continue.
                                reminders = TextUtils.split(reminder.subtype, ",");
                            }
                            for (String item : reminders) {
                                if(item.equals("1")) remind1View.setSelected(true);
                                else if(item.equals("3")) remind3View.setSelected(true);
                                else if(item.equals("5")) remind5View.setSelected(true);
                                else if(item.equals("2")) remind2View.setSelected(true);
                                else if(item.equals("4")) remind4View.setSelected(true);
                                else continue;
                                // keep the saved reminders in sync with the selected views
                                if (!selectedReminders.contains(item)) selectedReminders.add(item);
                            }


                            if (reminder != null) {
                                // Logs the loaded type at error level under the tag "alert=".
                                Log.e("alert=",String.valueOf(reminder.type));
                                // Both toggles are cleared first and then one is set from
                                // type. Any value other than 1 or 2 leaves both cleared, the
                                // same as 3.
                                byTimeView.setSelected(false);
                                byDistView.setSelected(false);

                                if (reminder.type==3){
                                    byTimeView.setSelected(false);
                                    byDistView.setSelected(false);
                                } else if (reminder.type==2 ){
                                    byTimeView.setSelected(true);
                                 } else if (reminder.type==1 ){
                                    byDistView.setSelected(true);
                                }
                            }

                            // Runs for a missing reminder too, so the hint still matches the
                            // toggle defaults set in onCreate.
                            updateTypeHint();

                            // If parsing fails, the stack trace is printed and dateMillis keeps
                            // its earlier value.
                            try {
                                if (reminder != null && reminder.timeDate != null) {
                                    dateMillis = MiscUtils.dateTimeFormat.parse(reminder.timeDate).getTime();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Runs whether or not a date was loaded, so a dateMillis of 0 is
                            // formatted as well.
                            firstByTimeValue.setText(dateFormat.format(dateMillis));
                            if (reminder != null) {
                                mileageValue.setText(String.valueOf(reminder.last));
                                repeatIndex=reminder.timePeriod;
                                // timePeriod is used directly as a list index. It must lie from 0
                                // to 7 for the eight labels, or get throws
                                // IndexOutOfBoundsException.
                                timeRepeatValue.setText(buildRepeatLabels().get(repeatIndex));
                                distRepeatValue.setText(String.valueOf(reminder.period));
                                noteValue.setText(reminder.comment);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears focus from every edit field each time the screen comes back, so that none of them
     * starts focused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        nameValue.clearFocus();
        mileageValue.clearFocus();
        distRepeatValue.clearFocus();
        noteValue.clearFocus();
    }

    /**
     * The position of each label is the stored repeat value, from 0 for never to 7 for every two
     * years. Reordering this list changes what saved reminders mean.
     */
    List<String> buildRepeatLabels() {
        final List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.alertEditVCtrl_never));
        labels.add(getString(R.string.alertsViewCntrlr_everyYear));
        labels.add(getString(R.string.alertsViewCntrlr_everyHalfYear));
        labels.add(getString(R.string.alertsViewCntrlr_every3Months));
        labels.add(getString(R.string.alertsViewCntrlr_everyMonth));
        labels.add(getString(R.string.alertsViewCntrlr_every2Weeks));
        labels.add(getString(R.string.alertsViewCntrlr_everyWeek));
        labels.add(getString(R.string.alertsViewCntrlr_every2years));
        return labels;
    }

    /**
     * Worked cases: neither toggle on shows alertTypeTip, byTime alone shows byDistTip and byDist
     * alone shows byDateTip. With both on, the byTime branch first sets byDistTip, and the last
     * check clears it to null.
     */
    void updateTypeHint() {
        if (!byTimeView.isSelected() && !byDistView.isSelected()) {
            hintView.setText(R.string.alertEditVCtrl_alertTypeTip);
        } else if (byTimeView.isSelected()) {
            hintView.setText(R.string.alertEditVCtrl_byDistTip);
        } else if (byDistView.isSelected()) {
            hintView.setText(R.string.alertEditVCtrl_byDateTip);
        }
        if (byTimeView.isSelected() && byDistView.isSelected()) {
            hintView.setText(null);
        }
    }

    /**
     * SaveTask calls these getters inside runnables posted to the main thread. They return the
     * live fields, so values changed after the click but before those runnables run are the ones
     * saved.
     */
    long getAlertId() {
        return alertId;
    }

    UserReminders getAlertRepository() {
        return alertRepository;
    }

    Auto getCarData() {
        return carData;
    }

    int getReminderTypeId() {
        return reminderTypeId;
    }

    /**
     * Returns the field itself rather than a copy. SaveTask joins it with commas for the subtype.
     */
    ArrayList<String> getSelectedReminders() {
        return selectedReminders;
    }

    long getDateMillis() {
        return dateMillis;
    }

    int getRepeatIndex() {
        return repeatIndex;
    }

    LinearLayout getContentContainer() {
        return contentContainer;
    }

    FrameLayout getCircleCheckBoxContainer() {
        return circleCheckBoxContainer;
    }

    CircleCheckBox getCircleCheckBox() {
        return circleCheckBox;
    }


}
