/*
 * Shows the current car's reminders in a swipeable list and lets the user add, open, complete or
 * delete them. onCreate wires the views, a SwipeTouchHelper that slides a row left to reveal two
 * action buttons, and an AlertsAdapter that binds cursor rows to AlertViewHolders. onResume, the
 * action buttons and each sync completion call reloadReminders, which swaps in the cursor from
 * UserReminders.selectUnsynced for the car's uid. Tapping a row or a choice in the add dialog
 * opens AlertInsuranceEditActivity with a reminder id or null, a name and a type id. Database and
 * sync work is queued on App.dbQueue, and the adapter's UI updates are posted back through
 * App.mainHandler.
 */
package com.evritro.ui.activity.alerts;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.AppDatabase;
import app.db.UserReminders;
import app.list.CursorLoaderAdapter;
import app.network.SyncManager;
import app.util.MiscUtils;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.OpenSansRegularTextView;

import model.Auto;
import model.Reminder;

import dialog.DialogBuilder;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

import swipe.SwipeTouchHelper;
import swipe.SwipeViewHolder;

/**
 * Implements OnClickListener so the close and add buttons share the single onClick below; list
 * rows use the adapter's own listeners instead.
 */
public class AlertsActivity extends BaseActivity implements View.OnClickListener{
    private ImageView closeButton;
    private TextView addButton;
    private RecyclerView recyclerView;
    private AlertsAdapter adapter;
    private SwipeTouchHelper itemTouchHelper;
    /**
     * Also read by SyncRemindersTask, which stops its refresh spinner when a sync completes.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Called from onCreate right after setContentView, because findViewById only finds views in
     * the layout already set; the fields it fills are used later in onCreate and by the sync task.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.list);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
    }

    /**
     * Dispatches on view id: the close button ends the activity, and the add button opens a
     * full-width dialog of reminder kinds. Each dialog entry dismisses the dialog and then starts
     * the edit screen with a null id, where a row tap passes the row's id, together with the
     * entry's label as the name and a fixed type id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
            return;
        }

        if (v.getId() == R.id.add) {
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_add_alert);
            dialog.setFullWidth(true);
            final View view = dialog.getContentView();
            // The listeners are attached after show, which works because getContentView has
            // already returned the inflated view.
            dialog.show();

            view.findViewById(R.id.to).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The tapped view is cast to TextView, so each dialog entry must be a
                    // TextView; its label becomes the name, and type 2 is drawn with the service
                    // icon and sun colour in bindItem.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 2);
                }
            });

            view.findViewById(R.id.credit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 4 gets the credit icon and, not being 1, 2, 6, 7 or 99, the red
                    // background in bindItem.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 4);
                }
            });

            view.findViewById(R.id.wash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 6 is the only id that bindItem gives the blue background, along with
                    // the wash icon.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 6);
                }
            });

            view.findViewById(R.id.insurance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 3 gets the insurance icon on red.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 3);
                }
            });

            view.findViewById(R.id.inspection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 5);
                }
            });

            view.findViewById(R.id.doc_license).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 8 gets the doc_license icon on red.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 8);
                }
            });

            view.findViewById(R.id.shinomontazh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 7 shares the sun background with types 1 and 2 and gets the
                    // shinomontazh icon.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 7);
                }
            });

            view.findViewById(R.id.taxes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Type 9 gets the taxes icon on red.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, ((TextView) v).getText().toString(), 9);
                }
            });

            view.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Unlike the other entries this passes a null name, and type 99 matches no
                    // branch of bindItem's icon chain, only the cyan background.
                    AlertInsuranceEditActivity.start(AlertsActivity.this, null, null, 99);
                }
            });
        }
    }

    /**
     * Order matters here: the layout is set before initViews looks up views, and
     * setItemTouchHelper must run before any delete or complete tap, since those handlers call
     * itemTouchHelper.resetSwipe.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_alerts);
        initViews();

        // Swiping never removes a row: onSwiped is empty, and onChildDraw does not call super, so
        // only contentView slides while the delete container behind it stretches to fill the gap.
        itemTouchHelper = new SwipeTouchHelper(new SwipeTouchHelper.SwipeCallback() {

            // Runs when the helper releases a row; hiding both buttons and shrinking the container
            // to zero width puts the row back to the state the holder's constructor set up.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof AlertsAdapter.AlertViewHolder) {
                    AlertsAdapter.AlertViewHolder holder = ((AlertsAdapter.AlertViewHolder) viewHolder);
                    holder.successView.setVisibility(View.GONE);
                    holder.deleteView.setVisibility(View.GONE);
                    holder.deleteContainer.setMinimumWidth(0);
                }
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                                RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag is disabled with 0 and only START swipes are allowed, which is leftward in
                // a left-to-right layout, so no drag reaches onMove.
                int dragFlags = 0;
                int swipeFlags = ItemTouchHelper.START;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return true;
            }

            // Empty: a finished swipe leaves the adapter data unchanged, and the row is put back
            // only through resetSwipe or clearView.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof AlertsAdapter.AlertViewHolder) {
                    AlertsAdapter.AlertViewHolder holder = ((AlertsAdapter.AlertViewHolder) viewHolder);
                    // dX is negative when swiping toward START, so -dX is the uncovered width; dX
                    // = -300 moves the content 300 px left and gives the delete container a
                    // minimum width of 300 px.
                    holder.contentView.setTranslationX(dX);
                    holder.deleteContainer.setMinimumWidth((int) -dX);

                    // Show the action buttons only once the item is swiped far enough
                    if (-dX >= holder.getSwipeThreshold()) {
                        // The threshold is the content's measured width / 1.3; a 1040 px row gives
                        // 800, so the buttons show from dX = -800 and stay hidden at dX = -799.
                        holder.successView.setVisibility(View.VISIBLE);
                        holder.deleteView.setVisibility(View.VISIBLE);
                    } else {
                        holder.successView.setVisibility(View.GONE);
                        holder.deleteView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Starts with no cursor; the first data arrives from reloadReminders in onResume, which
        // the lifecycle runs after onCreate.
        adapter = new AlertsAdapter(null);
        adapter.setEmptyMessage(getString(R.string.alertsViewCntrlr_noAutoCreated));
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setItemTouchHelper(itemTouchHelper);

        adapter.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
            @Override
            public void onItemClick(int position) {
                // The swipe is reset before leaving the list. The id, name and type id are read by
                // column name from the adapter's cursor at that position and passed to the same
                // edit screen the add dialog opens.
                itemTouchHelper.resetSwipe();
                Cursor cursor = adapter.getCursorAt(position);
                long remindId = cursor.getLong(cursor.getColumnIndex("id"));
                String remindName = cursor.getString(cursor.getColumnIndex("name"));
                int typeId = cursor.getInt(cursor.getColumnIndex("reminder_type_id"));
                AlertInsuranceEditActivity.start(AlertsActivity.this, remindId, remindName, typeId);
            }
        });

        // Pull-to-refresh is enabled only when SyncManager reports a login, checked once here;
        // onRefresh queues a SyncRemindersTask on App.dbQueue instead of syncing on the main
        // thread.
        swipeRefreshLayout.setEnabled(SyncManager.isLoggedIn());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                App.dbQueue.execute(new AlertsActivity.SyncRemindersTask(AlertsActivity.this));
            }
        });
    }

    /**
     * Static and holding only a WeakReference, so a queued or running sync does not keep the
     * activity from being collected.
     */
    private static class SyncRemindersTask implements Runnable {
        private WeakReference<AlertsActivity> activityRef;

        private SyncRemindersTask(AlertsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            SyncManager.syncTable(1, "user_reminders", false, new SyncManager.SyncCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The success flag is not read: the spinner stops and the list reloads
                    // whatever the result, and if the activity is already gone the callback does
                    // nothing.
                    AlertsActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.swipeRefreshLayout.setRefreshing(false);
                        activity.adapter.reloadReminders();
                    }
                }
            });
        }
    }

    /**
     * Reloads on every resume, which gives the list its first cursor after onCreate and also picks
     * up changes made in AlertInsuranceEditActivity when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.reloadReminders();
    }

    /**
     * Binds reminder rows for one car and owns the delete and complete actions. Rows exist only
     * after reloadReminders has swapped in a cursor, which it does only when car is not null.
     */
    static class AlertsAdapter extends CursorLoaderAdapter<AlertsAdapter.AlertViewHolder> {
        /**
         * Day followed by the full month name in the default locale; used for the yearly and
         * two-yearly repeat text.
         */
        public static final DateFormat DATE_FORMAT = new SimpleDateFormat("d MMMM");
        /**
         * Read once when the adapter is built, so a later change of current car is not seen by
         * this adapter; may be null, which reloadReminders checks.
         */
        Auto car = AppDatabase.getInstance().getCurrentAuto();
        /**
         * Serves both the list query and the delete and complete writes, which run on App.dbQueue.
         */
        UserReminders reminderApi = new UserReminders();
        SwipeTouchHelper itemTouchHelper;

        AlertsAdapter(Cursor cursor) {
            super(cursor);
        }

        /**
         * Copies the cursor row into a new Reminder, sets the icon colour and image from
         * reminderTypeId, builds the repeat text from timePeriod and period, fills the date and
         * distance lines from ActivityUtils.buildAlertInfo, and attaches delete and complete
         * handlers that read the Reminder back from the view tag.
         */
        @Override
        public void bindItem(final RecyclerView.ViewHolder abstractHolder, Cursor cursor) {

            final Reminder item = new Reminder();

            item.id = cursor.getLong(cursor.getColumnIndex("id"));
            long user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            String auto_id = cursor.getString(cursor.getColumnIndex("auto_id"));
            item.reminderTypeId = cursor.getLong(cursor.getColumnIndex("reminder_type_id"));
            item.type = cursor.getInt(cursor.getColumnIndex("type"));
            item.subtype = cursor.getString(cursor.getColumnIndex("subtype"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.last = cursor.getInt(cursor.getColumnIndex("last"));
            item.period = cursor.getInt(cursor.getColumnIndex("period"));
            item.timeDate = cursor.getString(cursor.getColumnIndex("time_date"));
            long doc_id = cursor.getLong(cursor.getColumnIndex("doc_id"));
            item.comment = cursor.getString(cursor.getColumnIndex("comment"));
            int sync = cursor.getInt(cursor.getColumnIndex("sync"));
            item.timePeriod = cursor.getInt(cursor.getColumnIndex("time_period"));
            long consumable_id = cursor.getLong(cursor.getColumnIndex("consumable_id"));
            String checksum = cursor.getString(cursor.getColumnIndex("checksum"));

            final AlertViewHolder holder = (AlertViewHolder) abstractHolder;
            // mutate: the rows share the drawable's state, and each row has its own colour.
            final GradientDrawable iconBackground = (GradientDrawable) holder.iconView.getBackground().mutate();

            // Types 1, 2 and 7 get the sun colour, 99 cyan, 6 blue, and every other id, including
            // 3, 4, 5, 8 and 9, red.
            if (item.reminderTypeId == 1 ||
                    item.reminderTypeId == 2 ||
                    item.reminderTypeId == 7) {
                iconBackground.setColor(ContextCompat.getColor(abstractHolder.itemView.getContext(), R.color.sun));
            } else if (item.reminderTypeId == 99) {
                iconBackground.setColor(ContextCompat.getColor(abstractHolder.itemView.getContext(), R.color.tab_cyan));
            } else if (item.reminderTypeId == 6) {
                iconBackground.setColor(ContextCompat.getColor(abstractHolder.itemView.getContext(), R.color.tab_blue));
            } else {
                iconBackground.setColor(ContextCompat.getColor(abstractHolder.itemView.getContext(), R.color.tab_red));
            }

            // Ids with no branch here, such as 99, leave the image view as it is.
            if (item.reminderTypeId == 1) {
                holder.iconView.setImageResource(R.drawable.ic_i32_oil);
            } else if (item.reminderTypeId == 2) {
                holder.iconView.setImageResource(R.drawable.ic_i32_service);
            } else if (item.reminderTypeId == 4) {
                holder.iconView.setImageResource(R.drawable.ic_i50_credit);
            } else if (item.reminderTypeId == 6) {
                holder.iconView.setImageResource(R.drawable.i32_wash);
            } else if (item.reminderTypeId == 3) {
                holder.iconView.setImageResource(R.drawable.ic_i50_insurance);
            } else if (item.reminderTypeId == 5) {
                holder.iconView.setImageResource(R.drawable.ic_i50_inspection);
            } else if (item.reminderTypeId == 8) {
                holder.iconView.setImageResource(R.drawable.ic_i50_doc_license);
            } else if (item.reminderTypeId == 7) {
                holder.iconView.setImageResource(R.drawable.ic_i50_shinomontazh);
            } else if (item.reminderTypeId == 9) {
                holder.iconView.setImageResource(R.drawable.ic_i50_taxes);
            }

            holder.titleView.setText(item.name);
            // repeatName stays empty when timePeriod is null, so the description line is blank;
            // inside the non-null block each value is tested in turn and at most one matches.
            String repeatName = "";

            Integer timePeriod = item.timePeriod;

            if (timePeriod != null) {

                // Period 0 gives a no-repeat label only for types 3 and 1; for other types
                // repeatName stays empty, so only the distance rule below can fill it.
                if (timePeriod == 0) {
                    if (item.type == 3 || item.type == 1)
                        repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_woRepeat);
                }

                // Yearly: the plain label is set first so it remains if parsing throws
                // ParseException; with a null timeDate the calendar keeps the current time, so
                // today's day and month are shown, and a stored date on the 5th of March yields "5
                // March" in the everyYearN text.
                if (timePeriod == 1) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyYear);
                    try {
                        Calendar calendar = Calendar.getInstance();
                        if (item.timeDate != null) {
                            calendar.setTime(MiscUtils.dateTimeFormat.parse(item.timeDate));
                        }
                        repeatName = String.format(abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyYearN),
                                DATE_FORMAT.format(calendar.getTimeInMillis()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Half-yearly, and the 3-month and monthly cases below, show only the day of
                // month, so a date on the 14th gives "14". This case formats even for a null
                // timeDate, using today's day, while cases 3 and 4 keep the plain label for a null
                // or empty date.
                if (timePeriod == 2) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyHalfYear);
                    try {
                        Calendar calendar = Calendar.getInstance();
                        if (item.timeDate != null) {
                            calendar.setTime(MiscUtils.dateTimeFormat.parse(item.timeDate));
                        }
                        repeatName = String.format(abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyHalfYearN),
                                String.valueOf(calendar.get(Calendar.DATE)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (timePeriod == 3) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_every3Months);
                    if (!TextUtils.isEmpty(item.timeDate)) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            if (item.timeDate != null) {
                                calendar.setTime(MiscUtils.dateTimeFormat.parse(item.timeDate));
                            }
                            repeatName = String.format(abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_every3MonthsN),
                                    String.valueOf(calendar.get(Calendar.DATE)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (timePeriod == 4) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyMonth);
                    if (!TextUtils.isEmpty(item.timeDate)) {
                        try {
                            Calendar calendar = Calendar.getInstance();
                            if (item.timeDate != null) {
                                calendar.setTime(MiscUtils.dateTimeFormat.parse(item.timeDate));
                            }
                            repeatName = String.format(abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyMonthN),
                                    String.valueOf(calendar.get(Calendar.DATE)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Two-weekly and weekly reminders carry no date detail.
                if (timePeriod == 5) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_every2Weeks);
                }
                if (timePeriod == 6) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyWeek);
                }
                // Period 7 takes the yearly label as its fallback and, on a good parse, the
                // every-two-years text with the same day-and-month format.
                if (timePeriod == 7) {
                    repeatName = abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_everyYear);
                    try {
                        Calendar calendar = Calendar.getInstance();
                        if (item.timeDate != null) {
                            calendar.setTime(MiscUtils.dateTimeFormat.parse(item.timeDate));
                        }
                        repeatName = String.format(abstractHolder.itemView.getContext().getString(R.string.alertsViewCntrlr_every2yearsOn),
                                DATE_FORMAT.format(calendar.getTimeInMillis()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // A positive distance period is added in the car's distance unit: alone through
                // everyN when no time label was set, such as period 10000 giving the text with
                // 10000 and the unit, or joined to the time label through nOrEveryN. Zero or less
                // leaves the label as it is.
                if (repeatName.isEmpty()) {
                    if (item.period > 0) {
                        repeatName = String.format(App.getInstance().getString(R.string.alertsViewCntrlr_everyN),
                                item.period, AppDatabase.getDistanceUnit(car));
                    }
                } else {
                    if (item.period > 0) {
                        repeatName = String.format(App.getInstance().getString(R.string.alertsViewCntrlr_nOrEveryN),
                                repeatName, item.period, AppDatabase.getDistanceUnit(car));
                    }
                }
            }

            holder.descView.setText(repeatName);

            // Both lines are made visible before hiding one, because holders are recycled and may
            // still carry an earlier row's GONE; type 1 then hides the distance line and type 2
            // the date line.
            holder.whenView.setVisibility(View.VISIBLE);
            holder.distView.setVisibility(View.VISIBLE);

            if (item.type == 1) {
                holder.distView.setVisibility(View.GONE);
            } else if (item.type == 2) {
                holder.whenView.setVisibility(View.GONE);
            }

            // buildAlertInfo returns JSON with timeText, distText and colour resource ids;
            // optString yields an empty string for a missing key and optInt falls back to
            // white_text. car is not null here, because rows exist only after reloadReminders
            // found a car.
            JSONObject dateDist = ActivityUtils.buildAlertInfo(item, car.probegCur, AppDatabase.getDistanceUnit(car));
            holder.whenView.setText(dateDist.optString("timeText"));
            holder.whenView.setTextColor(App.resources.getColor(dateDist.optInt("timeColor", R.color.white_text)));
            holder.distView.setText(dateDist.optString("distText"));
            holder.distView.setTextColor(App.resources.getColor(dateDist.optInt("distColor", R.color.white_text)));

            // The Reminder is read back from the tag at click time, so the handler acts on the row
            // most recently bound to this holder.
            holder.deleteView.setTag(item);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Reminder rem = (Reminder) v.getTag();
                    // The whole delete runs on App.dbQueue; the toast, reload and swipe reset are
                    // posted to the main thread, so the list shows the local change at once and
                    // reloadAfterSync refreshes it again once the sync ends.
                    App.dbQueue.execute(new Runnable() {
                        public void run() {
                            // The row is marked first, so the sync and the reload below see it.
                            reminderApi.updateSync(2, rem.id);
                            SyncManager.syncTable(0, "user_reminders", false, reloadAfterSync);
                            App.mainHandler.post(new Runnable() {
                                public void run() {
                                    ViewUtils.showToastById(App.getInstance(), R.string.alertsViewCntrlr_reminderDeleted);
                                    reloadReminders();
                                    itemTouchHelper.resetSwipe();
                                }
                            });
                        }
                    });
                }
            });

            holder.successView.setTag(item);
            holder.successView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Reminder rem = (Reminder) v.getTag();
                    // A null timePeriod skips straight to the sync and reload; period 0 is treated
                    // like delete; any other period stores a new due date and the current mileage.
                    App.dbQueue.execute(new Runnable() {
                        public void run() {
                            App.dbQueue.execute(new Runnable() {
                                public void run() {
                                    // Period 0 sets the same sync value 2 as the delete button and
                                    // shows the same deleted toast.
                                    if (rem.timePeriod != null) {
                                        if (rem.timePeriod == 0) {
                                            reminderApi.updateSync(2, rem.id);
                                            App.mainHandler.post(new Runnable() {
                                                public void run() {
                                                    ViewUtils.showToastById(App.getInstance(), R.string.alertsViewCntrlr_reminderDeleted);
                                                    reloadReminders();
                                                    itemTouchHelper.resetSwipe();
                                                }
                                            });
                                        } else {
                                            // The next due time counts from the moment of
                                            // completion, not from the stored timeDate; periods 1
                                            // to 7 add the spans the repeat labels name, such as
                                            // two weeks for 5 and two years for 7, and any other
                                            // value adds nothing.
                                            Calendar calendar = Calendar.getInstance();

                                            if (rem.timePeriod == 1) {
                                                calendar.add(Calendar.YEAR, 1);
                                            } else if (rem.timePeriod == 2) {
                                                calendar.add(Calendar.MONTH, 6);
                                            } else if (rem.timePeriod == 3) {
                                                calendar.add(Calendar.MONTH, 3);
                                            } else if (rem.timePeriod == 4) {
                                                calendar.add(Calendar.MONTH, 1);
                                            } else if (rem.timePeriod == 5) {
                                                calendar.add(Calendar.WEEK_OF_YEAR, 2);
                                            } else if (rem.timePeriod == 6) {
                                                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                            } else if (rem.timePeriod == 7) {
                                                calendar.add(Calendar.YEAR, 2);
                                            }

                                            long ts = calendar.getTimeInMillis();
                                            // The new time is written with the same
                                            // MiscUtils.dateTimeFormat that bindItem parses, so
                                            // the repeat text can read it back; the car's current
                                            // mileage is stored with it.
                                            reminderApi.setSuccess(car.probegCur, MiscUtils.dateTimeFormat.format(ts), rem.id);

                                            // Unlike the period-0 branch this post does not
                                            // reload; the reload posted after the sync below
                                            // covers it.
                                            App.mainHandler.post(new Runnable() {
                                                public void run() {
                                                    ViewUtils.showToastById(App.getInstance(), R.string.alertsViewCntrlr_reminderUpdated);
                                                    itemTouchHelper.resetSwipe();
                                                }
                                            });
                                        }
                                    }

                                    // After the row is written, so the sync and the reload see it.
                                    SyncManager.syncTable(0, "user_reminders", false, reloadAfterSync);
                                    App.mainHandler.post(new Runnable() {
                                        public void run() {
                                            reloadReminders();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }

        /**
         * Inflates item_alert without attaching it, as RecyclerView adds the view itself; the
         * holder looks up its child views once in its constructor.
         */
        @Override
        public AlertViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false);
            return new AlertViewHolder(view);
        }

        /**
         * Must be set before any delete or complete tap, since their posted runnables call
         * resetSwipe on it; onCreate sets it right after attaching the helper to the list.
         */
        public void setItemTouchHelper(final SwipeTouchHelper itemTouchHelper) {
            this.itemTouchHelper = itemTouchHelper;
        }

        /** The sync writes the rows back under new ids, so the list reloads once it ends. */
        private final SyncManager.SyncCallback reloadAfterSync = new SyncManager.SyncCallback() {
            @Override
            public void onComplete(boolean isError) {
                // The flag passed in is not read; the list reloads whatever the outcome.
                reloadReminders();
            }
        };

        /**
         * With a car, loads its rows through selectUnsynced and swaps the cursor in; with no
         * current car it only redraws what the adapter already holds, which after onCreate is
         * nothing, so the empty message set in onCreate applies.
         */
        public void reloadReminders() {
            if (car != null) {
                swapCursor(reminderApi.selectUnsynced(car.uid));
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Implements SwipeViewHolder so the swipe callback can ask for getSwipeThreshold; the
         * constructor hides both action buttons, and only onChildDraw shows them once the
         * threshold is passed.
         */
        static class AlertViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder {
            TextView successView;
            TextView deleteView;
            LinearLayout deleteContainer;
            ImageView iconView;
            OpenSansRegularTextView titleView;
            OpenSansRegularTextView descView;
            OpenSansRegularTextView whenView;
            OpenSansRegularTextView distView;
            RelativeLayout contentView;

            AlertViewHolder(View itemView) {
                super(itemView);
                successView = itemView.findViewById(R.id.success_textView);
                deleteView = itemView.findViewById(R.id.del_textView);
                deleteContainer = itemView.findViewById(R.id.del_container);
                iconView = itemView.findViewById(R.id.img);
                titleView = itemView.findViewById(R.id.title);
                descView = itemView.findViewById(R.id.desc);
                LinearLayout when = itemView.findViewById(R.id.content);
                whenView = itemView.findViewById(R.id.when);
                distView = itemView.findViewById(R.id.dist);
                contentView = itemView.findViewById(R.id.content_view);
                deleteView.setVisibility(View.GONE);
                successView.setVisibility(View.GONE);
            }

            @Override
            public float getSwipeThreshold() {
                // Measured width divided by 1.3, about 77% of the content; before the first layout
                // the width is 0, so the threshold is 0 and any swipe passes it.
                return contentView.getMeasuredWidth() / 1.3f;
            }
        }
    }
}
