/*
 * Shows the current auto's expense records as a list grouped into month sections, filtered either
 * by a type passed in the intent or by a type picked from a popup menu. onResume runs an
 * ExpensesTable query into the shared cursor field and posts a walk over it to the main handler.
 * On its first run only, that walk warns when an older record has a larger mileage; it then posts
 * refreshAdapter, which resets both decorations and swaps the cursor into ExpenseListAdapter. The
 * adapter turns positions into expense rows or section rows and looks up item icons for service
 * and spare records. Each resume and each pull to refresh starts an expenses sync through
 * RefreshListener, and its completion requeries the same cursor and swaps it in again.
 */
package com.evritro.ui.activity.expenses;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.AppDatabase;
import app.db.ExpensesTable;
import app.db.ServiceItems;
import app.db.SpareItems;
import app.db.UserItems;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.activity.expenses.form.FormCommonActivity;
import com.evritro.ui.activity.expenses.form.PetrolActivity;
import com.evritro.ui.widget.HeaderDecoration;
import com.evritro.ui.widget.OpenSansRegularTextView;
import com.evritro.ui.widget.SectionDecoration;

import model.Auto;
import model.ExpenseRecord;
import model.ItemIcon;

import app.list.CursorRecyclerAdapter;

import app.network.ApiClient;
import app.network.SyncManager;

import androidx.core.content.ContextCompat;
import app.util.MiscUtils;
import app.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the one cursor that the list shows. The filter popup, onResume and refreshData all replace
 * or requery that cursor on the main thread, and then hand it to the adapter after resetting the
 * header and section decorations.
 */
public class ExpensesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Display pattern for a single day. The mileage warning toast and each row's date text use it;
     * both run on the main thread, which is the only place this shared SimpleDateFormat is used
     * here.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private ImageView closeButton;
    private TextView filterButton;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ExpenseListAdapter adapter;
    private HeaderDecoration headerDecoration;
    private SectionDecoration sectionDecoration;
    /**
     * Value of the "EXTRA_TYPE" intent extra, read once in onCreate. onResume maps it to a query
     * each time it runs, and a null value selects the unfiltered query.
     */
    private String filterType;
    private Auto auto;
    /**
     * Source of every cursor this screen shows. Each selectAll call takes the current auto's uid.
     */
    private ExpensesTable expenseQuery;
    /**
     * The query result that is currently displayed. It is reassigned by onResume and by the filter
     * popup, requeried by refreshData, and moved by the mileage walk and by the adapter's binds.
     */
    private Cursor cursor;
    /**
     * Turns true once the first onResume walk is finished. Later walks still step through every
     * row, but they skip the mileage comparison, so the warning toast can only come from the first
     * walk.
     */
    private boolean probegChecked;

    /**
     * Must run before onCreate touches recyclerView or swipeRefresh, since those fields are
     * assigned here. The title view is looked up but is not changed.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        filterButton = findViewById(R.id.filter);
        filterButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.list);
        swipeRefresh = findViewById(R.id.swipeContainer);

    }

    /**
     * Does nothing until a cursor exists. Both decorations are reset before the swap, which is the
     * same order the filter popup uses, so they are rebuilt for the cursor being shown.
     */
    private void refreshAdapter() {
        if (cursor != null) {
            headerDecoration.reset();
            sectionDecoration.reset();
            adapter.swapCursor(cursor);
        }
    }


    /**
     * Handles the close button and the filter button. Any other view id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.filter) {
            // The popup layout is inflated again on every tap of the filter button, so each popup
            // gets fresh buttons with no state carried over from earlier taps.
            View popupView = LayoutInflater.from(this).inflate(R.layout.filter_expenses_popup_menu, null);

            // The popup is kept in popupWindow so the button listener below can dismiss it once a
            // filter has been chosen.
            popupWindow = new PopupWindow(popupView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Outside touches, together with the white background set below, let a tap outside the
            // popup close it without any filter being applied.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(30f);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            LinearLayout petrolButton = popupView.findViewById(R.id.filter_petrol_container);
            LinearLayout washButton = popupView.findViewById(R.id.filter_wash_container);
            LinearLayout parkButton = popupView.findViewById(R.id.filter_park_container);
            LinearLayout serviceButton = popupView.findViewById(R.id.filter_service_container);
            LinearLayout financeButton = popupView.findViewById(R.id.filter_finance_container);
            LinearLayout otherButton = popupView.findViewById(R.id.filter_other_container);
            LinearLayout nonFilterButton = popupView.findViewById(R.id.filter_no_container);

            // One listener serves all seven filter rows. Each row replaces the shared cursor with
            // a new query for the current auto. The choice is not written to filterType, so the
            // next onResume queries again from the intent extra.
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.filter_petrol_container) {
                            cursor = expenseQuery.selectAllPetrol(auto.uid);
                    } else if (view.getId() == R.id.filter_wash_container) {
                        cursor = expenseQuery.selectAllWash(auto.uid);
                    } else if (view.getId() == R.id.filter_park_container) {
                        // The park row uses the trip query, just as onResume sends both "trip" and
                        // "park" to selectAllTrip.
                        cursor = expenseQuery.selectAllTrip(auto.uid);
                    } else if (view.getId() == R.id.filter_service_container) {
                        cursor = expenseQuery.selectAllService(auto.uid);
                    } else if (view.getId() == R.id.filter_finance_container) {
                        cursor = expenseQuery.selectAllFinance(auto.uid);
                    } else if (view.getId() == R.id.filter_other_container) {
                        cursor = expenseQuery.selectAllOther(auto.uid);
                    } else if (view.getId() == R.id.filter_no_container) {
                        // The no-filter row goes back to the full list, the same query onResume
                        // uses when no type extra was given.
                        cursor = expenseQuery.selectAllDesc(auto.uid);
                    }

                    // Resets and swaps right away, without the mileage walk that onResume runs.
                    // Then the popup is closed.
                    headerDecoration.reset();
                    sectionDecoration.reset();
                        adapter.swapCursor(cursor);

                    popupWindow.dismiss();
                }
            };

            petrolButton.setOnClickListener(buttonListener);
            washButton.setOnClickListener(buttonListener);
            parkButton.setOnClickListener(buttonListener);
            serviceButton.setOnClickListener(buttonListener);
            financeButton.setOnClickListener(buttonListener);
            otherButton.setOnClickListener(buttonListener);
            nonFilterButton.setOnClickListener(buttonListener);

            popupWindow.showAsDropDown(view); // Показать его снизу кнопки
        }
    }


    /**
     * Builds the adapter and both decorations, and wires up item clicks and pull to refresh. No
     * query runs here; the first cursor is produced in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_expenses);

        // A missing extra leaves filterType null, which onResume treats as "show all expenses".
        filterType = getIntent().getStringExtra("EXTRA_TYPE");
        Log.i("ExpensesActivity", "type = " + filterType);

        initViews();
        // The auto is fetched once. Every query and the adapter's distance unit use this object
        // until the activity is recreated.
        auto = AppDatabase.getInstance().getCurrentAuto();
        expenseQuery = new ExpensesTable();
        // The adapter starts with no cursor; the first one arrives after the walk
        // started in onResume.
        adapter = new ExpenseListAdapter(null);
        adapter.setAuto(auto);
        adapter.setEmptyMessage(getString(R.string.expenseLVCtrl_costsListIsEmpty));
        recyclerView.setAdapter(adapter);
        headerDecoration = new HeaderDecoration();
        recyclerView.addItemDecoration(headerDecoration);

        sectionDecoration = new SectionDecoration();
        recyclerView.addItemDecoration(sectionDecoration);

        // Section rows do nothing when tapped. For expense rows the uid and type are read from the
        // cursor row at that position.
        adapter.setOnItemClickListener(new CursorRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (adapter.isSectionPosition(position)) {
                    return;
                }
                Cursor cursor = adapter.getCursorItem(position);

                final ExpenseRecord expense = new ExpenseRecord();
                expense.id = cursor.getLong(cursor.getColumnIndex("id"));
                expense.uid = cursor.getString(cursor.getColumnIndex("uid"));
                expense.type = cursor.getString(cursor.getColumnIndex("type"));
                Log.i("ExpensesActivity", "expense adapter click; pos = " + position+ ("; id = " + expense.id) + "; uid = " + expense.uid + "; type = " + expense.type);
                // Petrol records open their own form; every other type opens the common form in
                // edit mode, keyed by uid.
                if (expense.type.equals("petrol")) {
                    PetrolActivity.start(ExpensesActivity.this, expense.uid);
                } else {
                    FormCommonActivity.startForEdit(ExpensesActivity.this, expense.uid);
                }
            }
        });

        // Pull to refresh is available only while logged in. The sync in onResume runs whether or
        // not the user is logged in.
        swipeRefresh.setEnabled(SyncManager.isLoggedIn());
        // The refresh listener holds the activity through a weak reference, so a sync that is
        // still running does not keep a finished activity in memory.
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
    }

    /**
     * Runs on every return to the screen. It builds a new cursor, checks mileage order over it on
     * the first run, shows it, and starts a sync.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // create new cursor
        if (filterType != null) {
            // "trip" and "park" share one query. An extra that matches none of the branches leaves
            // the cursor set by the last query.
            if (filterType.equals("petrol")) {
                cursor = expenseQuery.selectAllPetrol(auto.uid);
            } else if (filterType.equals("wash")) {
                cursor = expenseQuery.selectAllWash(auto.uid);
            } else if (filterType.equals("trip") || filterType.equals("park")) {
                cursor = expenseQuery.selectAllTrip(auto.uid);
            } else if (filterType.equals("service")) {
                cursor = expenseQuery.selectAllService(auto.uid);
            } else if (filterType.equals("finance")) {
                cursor = expenseQuery.selectAllFinance(auto.uid);
            } else if (filterType.equals("other")) {
                cursor = expenseQuery.selectAllOther(auto.uid);
            }
        } else {
            // With no type extra, all of the auto's expenses are queried with selectAllDesc.
            cursor = expenseQuery.selectAllDesc(auto.uid);
        }

        // The cursor is walked on the main thread, which alone moves it: the adapter binds it there
        // and the filter and the sync's refresh replace or requery it there. The warning toast and
        // the adapter swap are posted after the walk.
        App.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If no query has produced a cursor yet, nothing is walked or swapped in this run.
                if (cursor != null) {
                    cursor.moveToFirst();
                    // prevProbeg starts at -1, so the first row can never trigger the warning; the
                    // check requires prevProbeg to be positive.
                    long prevTime = 0;
                    long prevProbeg = -1;
                    long time = -1;
                    int probeg = 0;
                    // Visits each row in cursor order and compares it only with the row just
                    // before it.
                    while (!cursor.isAfterLast()) {
                        final ExpenseRecord expense = new ExpenseRecord();
                        expense.id = cursor.getLong(cursor.getColumnIndex("id"));
                        expense.uid = cursor.getString(cursor.getColumnIndex("uid"));
                        cursor.getLong(cursor.getColumnIndex("user_id"));
                        expense.autoId = cursor.getString(cursor.getColumnIndex("auto_id"));
                        expense.type = cursor.getString(cursor.getColumnIndex("type"));
                        expense.subtype = cursor.getString(cursor.getColumnIndex("subtype"));
                        expense.items = cursor.getString(cursor.getColumnIndex("items"));
                        expense.date = cursor.getString(cursor.getColumnIndex("date"));
                        expense.total = cursor.getDouble(cursor.getColumnIndex("total"));
                        expense.price = cursor.getDouble(cursor.getColumnIndex("price"));
                        expense.probeg = cursor.getInt(cursor.getColumnIndex("probeg"));
                        Log.i("ExpensesActivity", "expense; id = " + expense.id + "; uid = " + expense.uid + "; type = " + expense.type);
                        // time is reset to -1 for every row, so a null date or an unparseable date
                        // counts as earlier than any real timestamp.
                        time = -1;
                        if (expense.date != null) {
                            try {
                                // Record dates are stored in ApiClient's format and converted to
                                // epoch milliseconds here so rows can be compared.
                                time = ApiClient.dateFormat.parse(expense.date).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // Example: the previous row has time 200 and mileage 5000, and this row
                        // has time 100 and mileage 6000. Then 200 > 100, 5000 < 6000 and both
                        // mileages are positive, so a toast is shown naming the previous row's
                        // date.
                        if (!probegChecked) {
                            probeg = MiscUtils.unboxInt(expense.probeg);
                            // an older record must not have a greater mileage than a newer one
                            if (prevTime > time && prevProbeg < probeg && probeg > 0 && prevProbeg > 0) {
                                // The previous row's time is copied into a final local so the
                                // posted Runnable can format it after the loop has moved on.
                                final long errorDate = prevTime;
                                App.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(App.getInstance(),
                                                String.format(App.getInstance().getString(R.string.expense_errorProbeg), dateFormat.format(errorDate)));
                                    }
                                });
                            }

                            // These are updated only while the check is active, so each row is
                            // compared with the row just before it.
                            prevTime = time;
                            prevProbeg = probeg;
                        }
                        cursor.moveToNext();
                    }
                    // The flag is set after the whole walk, so every row of the first cursor is
                    // checked before later walks skip the check.
                    probegChecked = true;
                    // Puts the cursor back at its first row after the walk has moved it past the
                    // end, before it is handed to the adapter.
                    cursor.moveToFirst();

                    // The swap is posted again instead of called here, so it runs after any
                    // warning toasts already queued by this walk.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdapter();
                        }
                    });
                }
            }
        });

        // A sync runs on every resume. Its callback queries the cursor already held again, so the
        // rows the sync brought down are shown.
        new RefreshListener(this).onRefresh();
    }

    /**
     * Turns a cursor into list items. The base class inserts section positions, which are filled
     * by readSection and createSection and stored in sections; bind either fills a section holder
     * or reads the matching cursor row into an expense row.
     */
    private static class ExpenseListAdapter extends CursorRecyclerAdapter<ExpenseListAdapter.ExpenseViewHolder> implements
            HeaderDecoration.HeaderListener, SectionDecoration.SectionListener {
        /**
         * Section title format: month and year only.
         */
        public static final DateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
        /**
         * A single Calendar is reused by every readSection call. It is only used from binding work
         * on the main thread.
         */
        Calendar calendar = Calendar.getInstance();
        private UserItems userItems = new UserItems();
        /**
         * Read once when the adapter is built, so a change to this setting shows up only after the
         * activity creates a new adapter.
         */
        boolean showMileage = App.getSettings().getBoolean("SHOW_MILLAGE");
        Auto auto;

        ExpenseListAdapter(Cursor cursor) {
            super(cursor);
        }

        /**
         * Adds one 24dp square icon with 2dp padding on each side to the row's icon strip. The
         * icon string is turned into a drawable id through ViewUtils.
         */
        private void addIcon(ExpenseViewHolder holder, String s) {
            ImageView imageView = new ImageView(holder.itemView.getContext());
            final int p = ViewUtils.dpToPx(2);
            imageView.setPadding(p, 0, p, 0);
            int icon = ViewUtils.getDrawableId(App.getInstance(), s);
            imageView.setImageResource(icon);

            // The view is added before its size is set, because getLayoutParams returns the params
            // that addView gives the child; before it is added there are none.
            holder.iconsContainer.addView(imageView);
            imageView.getLayoutParams().height = ViewUtils.dpToPx(24);
            imageView.getLayoutParams().width = ViewUtils.dpToPx(24);
            imageView.requestLayout();
        }

        /**
         * Builds a total section from this row's total. Its id is the negative of the current
         * section id, which keeps it apart from that section.
         */
        @Override
        protected Section createSection(final Cursor cursor, Section currSection, Section nextSection) {
            ExpenseRecord expense = new ExpenseRecord();
            expense.total = cursor.getDouble(cursor.getColumnIndex("total"));
            // The title shows nextSection's count when there is a next section, and otherwise this
            // row's own total. Example: nextSection.count 1500.0 gives the total string for
            // 1500.0, while a null nextSection with total 320.0 gives it for 320.0.
            Section section = new Section(-currSection.id,
                    String.format(App.getInstance().getString(R.string.expenseLVCtrl_total),
                            MiscUtils.formatMoney(nextSection == null ? expense.total : nextSection.count)));
            // count holds this row's total; bind uses count > 0 to right-align a section title and
            // show its divider.
            section.count = expense.total;
            return section;
        }

        /**
         * Maps a row to its month key. Every row dated within the same calendar month gets the
         * same key and the same "MMM yyyy" title.
         */
        @Override
        protected Section readSection(Cursor cursor) {
            ExpenseRecord expense = new ExpenseRecord();
            expense.date = cursor.getString(cursor.getColumnIndex("date"));
            try {
                // When the date is null, the calendar keeps the time from the previous call, so
                // the row falls into that row's month.
                if (expense.date != null) {
                    calendar.setTimeInMillis(ApiClient.dateFormat.parse(expense.date).getTime());
                }
                // Truncates to midnight on the first day of the month. Example: the 17th at 14:30
                // becomes the 1st at 00:00 of that month, which is shared by all rows of that
                // month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long key = calendar.getTimeInMillis();
                return new Section(key, monthFormat.format(key));
            } catch (ParseException e) {
                e.printStackTrace();
                // Reached only when a non-null date fails to parse. The raw string then becomes
                // the section title and its hash becomes the key, so equal bad strings share one
                // section.
                return new Section(expense.date.hashCode(), expense.date);
            }
        }

        /**
         * sections maps list positions to Section objects. A position with an entry is a section
         * row; any other position is turned into a cursor index and bound as an expense row.
         */
        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder vh, final Cursor cursor, int pos) {
            // A position without an entry in sections yields null and is treated as an expense
            // row.
            Section selected = sections.get(pos);
            boolean secSelected = selected != null;

            if (secSelected) {
                SectionHeaderHolder sectionHolder = (SectionHeaderHolder) vh;
                sectionHolder.titleView.setText(selected.title);

                // A positive count, as set by createSection, right-aligns the title and shows the
                // divider; any other count centers the title and hides the divider.
                if (selected.count > 0) {
                    sectionHolder.titleView.setGravity(Gravity.RIGHT);
                    sectionHolder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    sectionHolder.titleView.setGravity(Gravity.CENTER);
                    sectionHolder.dividerView.setVisibility(View.GONE);
                }
            } else {
                // toCursorPosition removes the section rows that come before pos. If the move
                // fails, the section map and the cursor no longer agree, so the bind stops with an
                // exception instead of showing a wrong row.
                int cursorPos = toCursorPosition(pos);
                boolean moved = cursor.moveToPosition(cursorPos);
                if (!moved) {
                    throw new IllegalStateException("couldn't move cursor to position " + cursorPos);
                }
                ExpenseRecord expense = new ExpenseRecord();
                expense.id = cursor.getLong(cursor.getColumnIndex("id"));
                expense.uid = cursor.getString(cursor.getColumnIndex("uid"));
                expense.type = cursor.getString(cursor.getColumnIndex("type"));
                expense.subtype = cursor.getString(cursor.getColumnIndex("subtype"));
                expense.comment = cursor.getString(cursor.getColumnIndex("comment"));
                expense.attachNum = cursor.getLong(cursor.getColumnIndex("attach_num"));
                expense.date = cursor.getString(cursor.getColumnIndex("date"));
                expense.probeg = cursor.getInt(cursor.getColumnIndex("probeg"));
                expense.total = cursor.getDouble(cursor.getColumnIndex("total"));
                expense.items = cursor.getString(cursor.getColumnIndex("items"));

                String title = null;
                ExpenseViewHolder holder = (ExpenseViewHolder) vh;
                // mutate gives this row its own copy of the background, so setting a color here
                // does not recolor the shared drawable used by other rows.
                GradientDrawable drawable = (GradientDrawable) holder.typeIcon.getBackground().mutate();
                holder.typeIcon.setImageDrawable(null);
                // Every bind starts from cyan with no icon and a null title, so a type matched by
                // none of the branches shows that state, and a recycled holder does not keep the
                // previous row's look.
                drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_cyan));
                if (expense.type.equals("wash")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_blue));
                    holder.typeIcon.setImageResource(R.drawable.i32_wash);
                    title = vh.itemView.getResources().getString(R.string.cat_wash);

                } else if (expense.type.equals("finance")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_red));
                    holder.typeIcon.setImageResource(R.drawable.ic_i32_finance);
                    title = vh.itemView.getResources().getString(R.string.cat_finance);
                    // For finance, service, trip and other, a known subtype string replaces the
                    // category title with the subtype's own string. An unknown or null subtype
                    // keeps the category title.
                    if (expense.subtype != null) {
                        if (expense.subtype.equals("1")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_1);
                        } else if (expense.subtype.equals("2")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_2);
                        } else if (expense.subtype.equals("3")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_3);
                        } else if (expense.subtype.equals("4")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_4);
                        } else if (expense.subtype.equals("5")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_5);
                        } else if (expense.subtype.equals("6")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_6);
                        } else if (expense.subtype.equals("7")) {
                            title = vh.itemView.getResources().getString(R.string.finance_types_7);
                        }
                    }
                } else if (expense.type.equals("other")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_cyan));
                    holder.typeIcon.setImageResource(R.drawable.ic_i32_other);
                    title = vh.itemView.getResources().getString(R.string.cat_other);
                    if (expense.subtype != null) {
                        if (expense.subtype.equals("7")) {
                            title = vh.itemView.getResources().getString(R.string.other_types_7);
                        } else if (expense.subtype.equals("8")) {
                            title = vh.itemView.getResources().getString(R.string.other_types_8);
                        } else if (expense.subtype.equals("9")) {
                            title = vh.itemView.getResources().getString(R.string.other_types_9);
                        } else if (expense.subtype.equals("99")) {
                            title = vh.itemView.getResources().getString(R.string.other_types_99);
                        }
                    }
                } else if (expense.type.equals("petrol")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_green));
                    holder.typeIcon.setImageResource(R.drawable.ic_i32_petrol);
                    title = vh.itemView.getResources().getString(R.string.cat_petrol);
                } else if (expense.type.equals("service")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.sun));
                    holder.typeIcon.setImageResource(R.drawable.ic_i32_service);
                    title = vh.itemView.getResources().getString(R.string.cat_service);
                    if (expense.subtype != null) {
                        if (expense.subtype.equals("1")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_1);
                        } else if (expense.subtype.equals("2")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_2);
                        } else if (expense.subtype.equals("3")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_3);
                        } else if (expense.subtype.equals("4")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_4);
                        } else if (expense.subtype.equals("5")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_5);
                        } else if (expense.subtype.equals("6")) {
                            title = vh.itemView.getResources().getString(R.string.service_types_6);
                        }
                    }
                } else if (expense.type.equals("trip") || expense.type.equals("park")) {
                    drawable.setColor(ContextCompat.getColor(vh.itemView.getContext(), R.color.tab_pink));
                    holder.typeIcon.setImageResource(R.drawable.ic_i32_trip);
                    title = vh.itemView.getResources().getString(R.string.cat_trip);
                    if (expense.subtype != null) {
                        if (expense.subtype.equals("1")) {
                            title = vh.itemView.getResources().getString(R.string.trip_types_1);
                        } else if (expense.subtype.equals("2")) {
                            title = vh.itemView.getResources().getString(R.string.trip_types_2);
                        } else if (expense.subtype.equals("3")) {
                            title = vh.itemView.getResources().getString(R.string.trip_types_3);
                        } else if (expense.subtype.equals("4")) {
                            title = vh.itemView.getResources().getString(R.string.trip_types_4);
                        } else if (expense.subtype.equals("5")) {
                            title = vh.itemView.getResources().getString(R.string.trip_types_5);
                        }
                    }
                }

                // The attachment icon is shown only when attach_num is above zero.
                holder.attachIcon.setVisibility(MiscUtils.unboxLong(expense.attachNum) > 0 ? View.VISIBLE : View.GONE);
                if (expense.comment != null && expense.comment.length() > 0) {
                    final String desc = expense.comment;
                    holder.commentIcon.setVisibility(View.VISIBLE);
                    // Tapping the comment icon shows the full comment text in a toast.
                    holder.commentIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewUtils.showToast(App.getInstance(), desc);
                        }
                    });
                } else {
                    // The listener is cleared as well as the icon hidden, because the holder may
                    // be reused for a row that had a comment.
                    holder.commentIcon.setVisibility(View.GONE);
                    holder.commentIcon.setOnClickListener(null);
                }
                holder.titleView.setText(title);
                try {
                    // The stored date is parsed with ApiClient's format and shown as "dd MMM
                    // yyyy". If parsing fails, the raw string is shown instead.
                    if (expense.date != null) {
                        holder.descView.setText(dateFormat.format(ApiClient.dateFormat.parse(expense.date)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.descView.setText(expense.date);
                }
                holder.sumView.setText(MiscUtils.formatMoney(expense.total));

                if (showMileage) {
                    holder.mileageView.setVisibility(View.VISIBLE);
                    // Zero or negative mileage shows "-". The unit comes from the auto passed to
                    // setAuto.
                    if (expense.probeg > 0) {
                        holder.mileageView.setText(String.valueOf(expense.probeg) + " " + AppDatabase.getDistanceUnit(auto));
                    } else {
                        holder.mileageView.setText("-");
                    }
                } else {
                    holder.mileageView.setVisibility(View.GONE);
                }

                // The icon strip is emptied and hidden first because holders are recycled. It
                // becomes visible again only if this row adds at least one icon.
                holder.iconsContainer.setVisibility(View.GONE);
                holder.iconsContainer.removeAllViews();
                if (expense.items != null) {
                    // items is a comma-separated list of ids. The map is only used as a set for
                    // lookups.
                    String[] itemIds = TextUtils.split(expense.items, ",");
                    Map<String, String> itemMap = new HashMap<>();
                    for (String itemId : itemIds) {
                        itemMap.put(itemId, itemId);
                    }

                    if (expense.subtype != null) {
                        // Subtype "2" or "3" is handled as service items and "4" as spare items;
                        // the record's type is not checked. Any other subtype adds no icons.
                        boolean isService = expense.subtype.equals("2") ||
                                expense.subtype.equals("3");
                        boolean isSpare = expense.subtype.equals("4");

                        // Example: items "3,7,abc" with subtype "2" shows the icons of service
                        // items 3 and 7, plus the icon of the user service type whose uid is
                        // "abc".
                        if (isService || isSpare) {
                            if (isService) {
                                ServiceItems serviceItems = new ServiceItems();
                                Cursor csr = serviceItems.selectAll();
                                csr.moveToFirst();
                                Log.i("ExpensesActivity", "ListAdapter; cursorServiceItem count = " + csr.getCount());

                                while (!csr.isAfterLast()) {
                                    ItemIcon serviceItem = new ItemIcon();
                                    serviceItem.id = csr.getLong(csr.getColumnIndex("id"));
                                    serviceItem.icon = csr.getString(csr.getColumnIndex("icon"));
                                    csr.moveToNext();

                                    // Ids are compared as the decimal text of the long id, so an
                                    // entry written as "03" would not match item 3.
                                    if (itemMap.get(String.valueOf(serviceItem.id)) != null) {
                                        addIcon(holder, serviceItem.icon);
                                    }
                                }
                                csr.close();
                            }

                            if (isSpare) {
                                SpareItems spareItems = new SpareItems();
                                Cursor csr = spareItems.selectAll();
                                csr.moveToFirst();
                                while (!csr.isAfterLast()) {
                                    ItemIcon ci = new ItemIcon();
                                    ci.id = csr.getLong(csr.getColumnIndex("id"));
                                    ci.icon = csr.getString(csr.getColumnIndex("icon"));
                                    csr.moveToNext();

                                    if (itemMap.get(String.valueOf(ci.id)) != null) {
                                        addIcon(holder, ci.icon);
                                    }
                                }
                                csr.close();
                            }

                            // User-defined types come from the service list when isService is true
                            // and from the spare list otherwise, and they are matched by uid, not
                            // by id.
                            Cursor userItemCursor = isService ? userItems.selectServiceTypes() : userItems.selectSpareTypes();
                            userItemCursor.moveToFirst();
                            while (!userItemCursor.isAfterLast()) {
                                ItemIcon mo = new ItemIcon();
                                mo.id = userItemCursor.getLong(userItemCursor.getColumnIndex("id"));
                                mo.icon = userItemCursor.getString(userItemCursor.getColumnIndex("icon"));
                                // the form stores user items by uid
                                String itemUid = userItemCursor.getString(userItemCursor.getColumnIndex("uid"));
                                userItemCursor.moveToNext();

                                if (itemMap.get(itemUid) != null) {
                                    addIcon(holder, mo.icon);
                                }
                            }
                            userItemCursor.close();

                            // Shown only when at least one id matched, so an items list with no
                            // known ids leaves the strip hidden.
                            if (holder.iconsContainer.getChildCount() > 0) {
                                holder.iconsContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * View type 2 is reported to HeaderDecoration as a header, and view type 3 to
         * SectionDecoration as a section.
         */
        @Override
        public boolean isHeader(int viewType, int position) {
            return viewType == 2;
        }

        @Override
        public boolean isSection(int viewType, int position) {
            return viewType == 3;
        }

        /**
         * Header and section types both use the section layout and its holder. Expense rows use an
         * empty placeholder View while the cursor is not usable, so that holder's view lookups
         * return null.
         */
        @Override
        public ExpenseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2 || viewType == 3) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_expense_section, parent, false);
                return new SectionHeaderHolder(itemView);
            } else {
                if (!isCursorUsable()) {
                    return new ExpenseViewHolder(new View(parent.getContext()));
                } else {
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_expenses, parent, false);
                    return new ExpenseViewHolder(itemView);
                }
            }
        }

        public void setAuto(Auto auto) {
            this.auto = auto;
        }

        /**
         * Looks up every child view of an expense row once, so bind does not search the view tree
         * again.
         */
        static class ExpenseViewHolder extends RecyclerView.ViewHolder {
            ImageView typeIcon;
            ImageView attachIcon;
            ImageView commentIcon;
            TextView titleView;
            TextView descView;
            TextView sumView;
            TextView mileageView;
            ViewGroup iconsContainer;

            ExpenseViewHolder(View b) {
                super(b);
                typeIcon = b.findViewById(R.id.img);
                attachIcon = b.findViewById(R.id.attach_img);
                commentIcon = b.findViewById(R.id.ivComment);
                titleView = b.findViewById(R.id.title);
                iconsContainer = b.findViewById(R.id.icons_container);
                descView = b.findViewById(R.id.desc);
                LinearLayout panel = b.findViewById(R.id.content);
                sumView = b.findViewById(R.id.sum);
                mileageView = b.findViewById(R.id.probeg);
            }
        }

        /**
         * Extends the row holder so createItemViewHolder can return it under the same type. Bind
         * casts to this class to reach its own title field and divider.
         */
        static class SectionHeaderHolder extends ExpenseViewHolder {
            /**
             * This field hides the inherited titleView. Code that goes through an
             * ExpenseViewHolder reference sees the inherited field instead.
             */
            OpenSansRegularTextView titleView;
            View dividerView;

            SectionHeaderHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.title);
                dividerView = itemView.findViewById(R.id.dv);
            }
        }
    }

    /**
     * Used both for pull to refresh and for the sync that onResume starts. Each call runs one
     * expenses sync on App.dbQueue.
     */
    private static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        /**
         * A weak reference lets the activity be collected while a sync is still pending. A
         * collected activity makes the callback skip all UI work.
         */
        WeakReference<ExpensesActivity> activityRef;

        public RefreshListener(ExpensesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onRefresh() {
            // The sync is started from the database queue rather than the calling thread.
            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    SyncManager.syncTable(1, "expenses", true, new SyncManager.SyncCallback() {
                        @Override
                        public void onComplete(boolean hasData) {
                            ExpensesActivity activity = activityRef.get();
                            if (activity != null) {
                                // The spinner is stopped and the current cursor is queried again
                                // when the sync finishes, whatever hasData is.
                                getSwipeRefresh(activity).setRefreshing(false);
                                refreshData(activity);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Static accessors that return the given activity's adapter, decorations and swipe layout.
     */
    static ExpenseListAdapter getAdapter(final ExpensesActivity activity) {
        return activity.adapter;
    }

    static SectionDecoration getSectionDecoration(final ExpensesActivity activity) {
        return activity.sectionDecoration;
    }

    static HeaderDecoration getHeaderDecoration(final ExpensesActivity activity) {
        return activity.headerDecoration;
    }

    static SwipeRefreshLayout getSwipeRefresh(final ExpensesActivity activity) {
        return activity.swipeRefresh;
    }

    /**
     * Runs after each sync completes. It reloads whatever cursor is current, which may be
     * filtered, and swaps it into the adapter again.
     */
    static void refreshData(ExpensesActivity activity) {
        if (activity.cursor != null) {
            // Requery refreshes the existing cursor in place, so the filter chosen from the popup
            // stays in effect.
            activity.cursor.requery();
        }
        // Called even when no cursor exists yet; refreshAdapter does nothing in that case.
        activity.refreshAdapter();
    }
}
