/*
 * Shows the user's autos in a list backed by a database cursor. Swiping a row reveals actions to
 * edit an auto, make it current or delete it, and pull-to-refresh syncs the autos table. In
 * onCreate the activity builds the views, a swipe callback and the nested adapter. Each resume
 * reloads the cursor from local storage at once, then queues a sync task on App.dbQueue whose
 * callback reloads it again. Delete and choose-current write on App.dbQueue and post the reload
 * back through App.mainHandler, while bindItem tags each action view with its Auto, which the
 * swipe drawing and the click handlers read back.
 */
package com.evritro.ui.activity.autos;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.PowerTypeDao;
import app.list.CursorLoaderAdapter;
import model.Auto;
import model.AutoBrand;
import model.FuelType;
import dialog.DialogBuilder;
import app.network.ApiClient;
import app.network.SyncManager;
import swipe.SwipeTouchHelper;
import swipe.SwipeViewHolder;
import app.util.ViewUtils;
import com.bumptech.glide.Glide;

import com.github.florent37.tutoshowcase.TutoShowcase;
import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles clicks on the close and add buttons only; row taps and swipe actions are wired to the
 * adapter in onCreate.
 */
public class MyAutosActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView closeButton;
    private TextView addAutoButton;
    private RecyclerView list;
    /**
     * Created in onCreate with no cursor, so the list stays empty until refresh swaps one in,
     * first from onResume.
     */
    private AutosAdapter adapter;
    private SwipeTouchHelper touchHelper;
    /**
     * Pull-to-refresh, enabled only for a logged-in user; its spinner is stopped by
     * AutosRefreshTask when the sync calls back.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Looks up the views and registers this activity as their click listener; it must run before
     * the rest of onCreate, which uses swipeRefresh.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        TextView title = findViewById(R.id.title);

        addAutoButton = findViewById(R.id.add_auto);
        addAutoButton.setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipeContainer);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.add_auto) {
            // Without the pro setting, adding stops at two autos: with 2 rows in the adapter's
            // cursor the pro dialog is shown and the editor is not opened, while with 1 row it
            // opens. With the pro setting on, the count is not checked.
            if(!App.getSettings().getBoolean("IS_PRO_VERSION")){
                if(adapter.getCursorCount() >=2){
                    ActivityUtils.showProDialog(this, getString(R.string.fullVer_needProAutos), 0, 0);
                    return;
                }
            }
            // A null uid is passed here, while row taps and the change action pass the row's uid.
            AddOrEditAutoActivity.start(this, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_my_auto);

        initViews();

        // A null state means a fresh start, not a recreation from saved state.
        if (savedInstanceState == null) {
            // No recreation, display tutorial
            final TutoShowcase showcase = TutoShowcase.from(this);
            // The showcase circles the add button under the key my_auto; tapping it dismisses the
            // showcase and opens the editor with a null uid.
            showcase
                    .setContentView(R.layout.tuto_add_auto)
                    .on(R.id.add_auto)
                    .addCircle()
                    .withBorder()
                    .onClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showcase.dismiss();
                            AddOrEditAutoActivity.start(MyAutosActivity.this, null);
                        }
                    })
                    .showOnce("my_auto");

        } else {
            // recreated, show multi-auto tip
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_many_auto_info);
            // The tip's only wired button just closes it.
            dialog.getContentView().findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // The callback draws swiped rows itself: the content slides with the finger, and the
        // action labels appear once the swipe passes the holder's threshold and hide again when it
        // falls back.
        touchHelper = new SwipeTouchHelper(new SwipeTouchHelper.SwipeCallback() {
            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(0, 16);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof AutosAdapter.AutoViewHolder) {
                    AutosAdapter.AutoViewHolder holder = (AutosAdapter.AutoViewHolder) viewHolder;
                    // Only contentView moves, and deleteContainer grows to -dX so it fills the
                    // strip the content uncovers. For example, dX = -120 gives a minimum width of
                    // 120.
                    holder.contentView.setTranslationX(dX);
                    holder.deleteContainer.setMinimumWidth((int) -dX);
                    // Example: a 390 px wide row has a threshold of 300, so the labels show at dX
                    // = -300 and hide again at -299. The current auto only gets the change label,
                    // because choose-current and delete are shown only for other autos.
                    if (-dX >= holder.getSwipeThreshold()) {
                        // The Auto is the tag bindItem set on changeText, so this cast relies on
                        // the holder having been bound.
                        boolean isCurrent = ((Auto) holder.changeText.getTag()).isCur == 1;
                        Log.d("MyAutosActivity", "1, Select isCur = " + isCurrent);

                        holder.changeText.setVisibility(View.VISIBLE);
                        if (!isCurrent) {
                            holder.chooseCurrentText.setVisibility(View.VISIBLE);
                        }
                        if (!isCurrent) {
                            holder.deleteText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.changeText.setVisibility(View.GONE);
                        holder.chooseCurrentText.setVisibility(View.GONE);
                        holder.deleteText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Undoes what onChildDraw changed, hiding the labels and collapsing
                // deleteContainer, so a recycled holder starts from a closed row.
                if (viewHolder instanceof AutosAdapter.AutoViewHolder) {
                    AutosAdapter.AutoViewHolder holder = (AutosAdapter.AutoViewHolder) viewHolder;

                    holder.changeText.setVisibility(View.GONE);
                    holder.chooseCurrentText.setVisibility(View.GONE);
                    holder.deleteText.setVisibility(View.GONE);
                    holder.deleteContainer.setMinimumWidth(0);
                }
                super.clearView(recyclerView, viewHolder);
            }
        });

        list = findViewById(R.id.list);
        adapter = new AutosAdapter(null);
        list.setAdapter(adapter);

        touchHelper.attachToRecyclerView(list);

        adapter.setTouchHelper(touchHelper);

        adapter.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
            @Override
            public void onItemClick(int position) {
                // Any open swipe is closed first. The uid is read straight from the adapter's
                // cursor at the tapped position, and the editor opens for it.
                touchHelper.resetSwipe();
                Cursor c = adapter.getCursorAt(position);
                String uid = c.getString(c.getColumnIndex("uid"));
                AddOrEditAutoActivity.start(MyAutosActivity.this, uid);
            }
        });

        // Checked once here, so a later change of login state shows only when the activity is
        // created again.
        swipeRefresh.setEnabled(SyncManager.isLoggedIn());
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull queues the same sync task as onResume; its callback ends the spinner.
                App.dbQueue.execute(new AutosRefreshTask(MyAutosActivity.this));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MyAutosActivity", "onPause");
        // Closes any row left open by a swipe, so the activity does not come back with revealed
        // actions.
        touchHelper.resetSwipe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MyAutosActivity", "OnResume");
        // The local rows are shown at once, so edits made in the editor appear without waiting for
        // the sync queued next, whose callback reloads the list again.
        adapter.refresh();

        App.dbQueue.execute(new AutosRefreshTask(this));

        touchHelper.resetSwipe();
    }

    /**
     * Runs one sync of the autos table and then updates the activity if it still exists. The
     * WeakReference lets a finished activity be collected while the sync is pending, and a null
     * get() drops the result.
     */
    private static class AutosRefreshTask implements Runnable {

        WeakReference<MyAutosActivity> activityRef;

        AutosRefreshTask(MyAutosActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            //sync autos
            SyncManager.syncTable(1, "autos", false, new SyncManager.SyncCallback() {
                @Override
                public void onComplete(boolean ok) {
                    final MyAutosActivity activity = activityRef.get();
                    if(activity != null) {
                        // Stops the spinner and reloads the list whatever the ok flag says, for
                        // syncs started by a pull as well as by onResume.
                        activity.swipeRefresh.setRefreshing(false);
                        activity.adapter.refresh();
                    }
                }
            });
        }
    }

    /**
     * Binds one auto per cursor row and wires the swipe action labels. It keeps a power type id to
     * name map built once at construction. The activity's SwipeTouchHelper must be set through
     * setTouchHelper before an action is tapped, because the dialogs reset the swipe with it.
     */
    private static class AutosAdapter extends CursorLoaderAdapter<AutosAdapter.AutoViewHolder> {
        /**
         * Display format for the created date; month names follow the default locale, since none
         * is given.
         */
        public static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        /**
         * Power type id to display name, filled in the constructor and read by bindItem for the
         * fuel line. An id missing from it gives null, which leaves the fuel text empty.
         */
        HashMap<Long, String> nameById = new HashMap<>();
        /**
         * One row: contentView slides under the finger, and the three action labels are shown only
         * while a swipe is past the threshold.
         */
        static class AutoViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder {

            TextView chooseCurrentText;
            TextView changeText;
            TextView deleteText;
            LinearLayout deleteContainer;

            ImageView avatar;
            TextView nameText;
            TextView historyText;
            TextView startMileageText;
            TextView currentMileageText;
            TextView fuelText;
            TextView yearText;

            RelativeLayout contentView;

            AutoViewHolder(View view) {
                super(view);

                chooseCurrentText = view.findViewById(R.id.choose_current_textView);
                changeText = view.findViewById(R.id.change_textView);
                deleteText = view.findViewById(R.id.del_textView);
                deleteContainer = view.findViewById(R.id.del_container);

                avatar = view.findViewById(R.id.avatar);
                nameText = view.findViewById(R.id.name);
                historyText = view.findViewById(R.id.history);
                startMileageText = view.findViewById(R.id.start_mileage);
                currentMileageText = view.findViewById(R.id.current_mileage);
                fuelText = view.findViewById(R.id.fuel);
                yearText = view.findViewById(R.id.year);

                contentView = view.findViewById(R.id.content_view);

                // All action labels start hidden; onChildDraw shows them past the threshold and
                // clearView hides them again.
                chooseCurrentText.setVisibility(View.GONE);
                deleteText.setVisibility(View.GONE);
                changeText.setVisibility(View.GONE);
                chooseCurrentText.setVisibility(View.GONE);

            }

            @Override
            public float getSwipeThreshold() {
                // Width divided by 1.3, so a 390 px row gives 300 px. Before the row is measured
                // the width is 0, and so is the threshold.
                return (float) contentView.getMeasuredWidth() / 1.3f;
            }
        }

        private AutoDao autoStore = new AutoDao();
        private PowerTypeDao powerTypeDao = new PowerTypeDao();

        /**
         * The given cursor goes to the base class; the activity passes null and loads rows later
         * through refresh. Power types are queried here, synchronously, once per adapter.
         */
        public AutosAdapter(Cursor cursor) {
            super(cursor);

            Cursor c = powerTypeDao.selectAll();
            AbstractList<FuelType> allList = new ArrayList<>();
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and the map stays empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                FuelType fuelType = new FuelType();
                fuelType.id = c.getLong(c.getColumnIndex("id"));
                c.getString(c.getColumnIndex("uid"));
                fuelType.name = c.getString(c.getColumnIndex("name"));
                c.getString(c.getColumnIndex("checksum"));
                c.getInt(c.getColumnIndex("sync"));
                c.getLong(c.getColumnIndex("user_id"));

                allList.add(fuelType);
                nameById.put(fuelType.id, fuelType.name);
                c.moveToNext();
            }
            c.close();

        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, Cursor c) {
            AutoViewHolder h = (AutoViewHolder) holder;

            Auto item = new Auto();
            item.id = c.getLong(c.getColumnIndex("id"));
            c.getLong(c.getColumnIndex("user_id"));
            item.uid = c.getString(c.getColumnIndex("uid"));
            item.brandId = c.getLong(c.getColumnIndex("brand_id"));
            item.modelId = c.getLong(c.getColumnIndex("model_id"));
            item.model = c.getString(c.getColumnIndex("model"));
            item.year = c.getInt(c.getColumnIndex("year"));
            c.getString(c.getColumnIndex("color"));
            item.currency = c.getString(c.getColumnIndex("currency"));
            item.probegInit = c.getInt(c.getColumnIndex("probeg_init"));
            item.probegCur = c.getInt(c.getColumnIndex("probeg_cur"));
            item.powerTypeId = c.getLong(c.getColumnIndex("power_type_id"));
            c.getLong(c.getColumnIndex("petrol_type_id"));
            item.metric = c.getString(c.getColumnIndex("metric"));
            item.metricVol = c.getString(c.getColumnIndex("metric_vol"));
            item.vin = c.getString(c.getColumnIndex("vin"));
            item.comment = c.getString(c.getColumnIndex("comment"));
            item.created = c.getString(c.getColumnIndex("created"));
            item.isCur = c.getInt(c.getColumnIndex("is_cur"));
            c.getString(c.getColumnIndex("timestamp"));
            c.getString(c.getColumnIndex("sts"));
            c.getString(c.getColumnIndex("last_order"));
            c.getInt(c.getColumnIndex("sync"));
            c.getString(c.getColumnIndex("checksum"));

            AutoBrand brand = AppDatabase.findAutoBrand(item.brandId);
            // A brand id with no match gives an empty brand, so the text then begins with the
            // space before the model.
            h.nameText.setText((brand == null ? "" : brand.brand) + " " + item.model);
            // The created value is parsed in the API format and shown as dd MMM yyyy. If it does
            // not parse, the raw string is shown instead; without one the reused row's text is
            // cleared.
            if (item.created != null) {
                try {
                    h.historyText.setText(String.format(App.getInstance().getString(R.string.settingsAutos_historyFrom), dateFormat.format(ApiClient.dateFormat.parse(item.created))));
                } catch (ParseException e) {
                    e.printStackTrace();
                    h.historyText.setText(String.format(App.getInstance().getString(R.string.settingsAutos_historyFrom), item.created));
                }
            } else {
                h.historyText.setText(null);
            }
            // Both mileages use the distance unit AppDatabase returns for this auto, formatted
            // into the localized templates.
            h.startMileageText.setText(String.format(App.getInstance().getString(R.string.settingsAutos_startProbeg), String.valueOf(item.probegInit), AppDatabase.getDistanceUnit(item)));
            h.currentMileageText.setText(String.format(App.getInstance().getString(R.string.settingsAutos_currentProbeg), String.valueOf(item.probegCur), AppDatabase.getDistanceUnit(item)));
            h.fuelText.setText(nameById.get(item.powerTypeId));
            // A year of 0 counts as unset and shows as empty text; any other year shows as its
            // digits.
            h.yearText.setText((item.year == 0) ? "" : String.valueOf(item.year));

            boolean isCurrent = item.isCur == 1;
            Log.d("MyAutosActivity", "2, Select isCur = " + isCurrent + "; uid: " + item.uid);
            // Selection marks the current auto's row. It is set on every bind, so a reused holder
            // does not keep an earlier row's state.
            h.contentView.setSelected(isCurrent);


            // Each action label carries this row's Auto as its tag, and the handlers below and
            // onChildDraw read it back from the view.
            h.deleteText.setTag(item);
            h.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Deletion asks first; the message names the brand and model, with an empty
                    // brand when none is found.
                    final Auto auto = (Auto) v.getTag();
                    AutoBrand brand = AppDatabase.findAutoBrand(auto.brandId);

                    final DialogBuilder dialog = new DialogBuilder(v.getContext(), R.layout.dialog_del_auto);
                    View dlg = dialog.getContentView();

                    TextView title = dlg.findViewById(R.id.text_textView);
                    title.setText(String.format(App.getInstance().getString(R.string.settingsAutos_autoDeleteTip),
                            brand == null ? "" : brand.brand, auto.model));

                    Button yesBtn = dlg.findViewById(R.id.yes);
                    Button cancelBtn = dlg.findViewById(R.id.cancel);

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Cancel also closes the open swipe, so the row returns to rest.
                            touchHelper.resetSwipe();
                        }
                    });

                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            App.dbQueue.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // While logged in, the row is only flagged with sync state 2
                                    // and is left for the sync. Logged out, it is deleted locally
                                    // at once. Done here, so the sync and the reload below see it.
                                    if(SyncManager.isLoggedIn()) {
                                        autoStore.updateSync(2, auto.uid);
                                    } else {
                                        autoStore.deleteByUid(auto.uid);
                                    }

                                    // The sync is started with no callback; the reload is posted
                                    // right after this call returns.
                                    SyncManager.syncTable(0, "autos", false, null);

                                    // The reload, the toast and the swipe reset are posted to
                                    // App.mainHandler from the App.dbQueue task.
                                    App.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            ViewUtils.showToastById(App.getInstance(), R.string.settingsAutos_autoDeleted);
                                            touchHelper.resetSwipe();
                                        }
                                    });

                                }
                            });

                        }
                    });
                    dialog.show();
                }
            });

            h.chooseCurrentText.setTag(item);
            h.chooseCurrentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Auto auto = (Auto) v.getTag();
                    // The confirmation's yes button does the update; no other button in that
                    // layout is wired here.
                    final DialogBuilder dialog = new DialogBuilder(v.getContext(), R.layout.dialog_set_current_auto);
                    final View dlg = dialog.getContentView();

                    Button yesBtn = dlg.findViewById(R.id.yes);

                    yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            App.dbQueue.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // clear the current flag on every auto, then set it on the chosen one,
                                    // here in this task, so the reload below sees the new flags
                                    Cursor c = autoStore.selectUnsynced();
                                    c.moveToFirst();
                                    while (!c.isAfterLast()) {
                                        // This auto names only the row being cleared and is scoped
                                        // to the loop body; after the loop, auto again means the
                                        // tapped row.
                                        final Auto auto = new Auto();
                                        auto.uid = c.getString(c.getColumnIndex("uid"));

                                        Log.d("MyAutosActivity", "Update auto isCur(0) for uid: " + auto.uid);
                                        autoStore.updateIsCur(0, auto.uid);

                                        c.moveToNext();
                                    }
                                    c.close();
                                    // After the clearing, so the chosen auto is set last.
                                    Log.d("MyAutosActivity", "Update item isCur(1) for uid: " + auto.uid);
                                    autoStore.updateIsCur(1, auto.uid);

                                    // AppDatabase's cache is cleared only after every flag has
                                    // been written.
                                    AppDatabase.getInstance().clearCache();

                                    App.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            touchHelper.resetSwipe();
                                        }
                                    });
                                }
                            });

                        }
                    });
                    dialog.show();
                }
            });

            h.changeText.setTag(item);
            h.changeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Auto auto = (Auto) v.getTag();
                    // Opens the editor for this row's uid; the cast needs the row's context to be
                    // an Activity.
                    AddOrEditAutoActivity.start((Activity) v.getContext(), auto.uid);
                }
            });
            
            // The avatar file name is built from the uid, and an image is loaded only when that
            // file exists. Otherwise the reused row's image is cleared.
            File outputFile = new File(AddOrEditAutoActivity.getAvatarDirectory(), AddOrEditAutoActivity.buildAvatarFileName(item.uid));
            if(outputFile.exists()) {
                // Glide loads the file into the avatar asynchronously, and clear in the other
                // branch also cancels a load still pending for a reused view.
                Glide.with(h.itemView.getContext()).load(outputFile).into(h.avatar);
            } else {
                Glide.with(h.itemView.getContext()).clear(h.avatar);
            }
        }

        @Override
        public AutoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_auto, parent, false);
            AutoViewHolder holder = new AutoViewHolder(view);
            return holder;
        }

        /**
         * Set by the activity right after construction and null until then; the delete and
         * choose-current handlers use it to close the swipe.
         */
        SwipeTouchHelper touchHelper;

        public void setTouchHelper(SwipeTouchHelper helper) {
            touchHelper = helper;
        }

        /**
         * Swaps in a fresh query of the autos; it is called from onResume, the sync callback and
         * the runnables posted after delete and choose-current.
         */
        public void refresh() {
            Log.d("MyAutosActivity", "update and swap cursor");
            swapCursor(autoStore.selectUnsynced());
        }

    }

}
