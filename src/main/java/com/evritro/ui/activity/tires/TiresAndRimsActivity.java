/*
 * Shows the current car's tire and rim sets: a header with the installed tire set and disk set,
 * and a list of every set with swipe-revealed install/remove and delete buttons. The header views
 * and the "add" button open AddTiresAndRimsActivity, either for a chosen set's uid or with null.
 * Database reads, writes and syncs of the "garage_items" table are handed to App.dbQueue, and UI
 * changes go back through App.mainHandler. After each write the adapter reloads its cursor and,
 * through OnDataChangedListener, calls updatePrices so the header matches the list.
 */
package com.evritro.ui.activity.tires;

import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;

import app.db.AppDatabase;
import app.db.GarageItemDao;
import dialog.DialogBuilder;
import app.list.CursorLoaderAdapter;
import model.Auto;
import model.GarageItem;
import app.network.SyncManager;
import swipe.SwipeTouchHelper;
import swipe.SwipeViewHolder;
import app.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TiresAndRimsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView closeButton;
    private ImageView seasonImage;
    private ImageView tireImage;
    private ImageView rimImage;
    private TextView tireTitle;
    private TextView rimTitle;
    private FrameLayout addButton;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Activity-side data access object, used only by the header code (updatePrices and onClick);
     * the adapter keeps its own instance.
     */
    private GarageItemDao repository;
    private SwipeTouchHelper swipeHelper;
    private TiresAdapter adapter;
    /**
     * Current car, loaded on App.dbQueue near the end of onCreate; it stays null until that task
     * runs, and the header code checks it before every query.
     */
    private Auto car;

    /**
     * Must run after setContentView, because every lookup reads the inflated layout. The header
     * title and image of both tires and rims share this activity as click listener, so tapping
     * either one opens the same menu; seasonImage and the refresh container get no click handler
     * here.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        tireTitle = findViewById(R.id.tire_text);
        tireTitle.setOnClickListener(this);
        seasonImage = findViewById(R.id.season_image);
        rimTitle = findViewById(R.id.rim_text);
        rimTitle.setOnClickListener(this);
        tireImage = findViewById(R.id.tire_image);
        tireImage.setOnClickListener(this);
        rimImage = findViewById(R.id.rim_image);
        rimImage.setOnClickListener(this);
        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.list);
        swipeContainer = findViewById(R.id.swipeContainer);
    }

    /**
     * Builds a one- or two-entry popup for the set shown in the header: entry 0 always opens the
     * detail screen, and entry 1 is added only when the item and its type are known. updatePrices
     * disables the header views when there is no current set, and disabled views deliver no
     * clicks, so this normally opens with a real set.
     */
    private void showItemMenu(View v, final GarageItem item) {
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.wheelsView_detailInfo));
        if (item != null && item.type != null) {
            // Type "1" picks the "remove tires" label; any other non-null type gets the "remove
            // disks" label.
            menuItems.add(getString(item.type.equals("1") ? R.string.wheelsView_removeTires : R.string.wheelsView_removeDisks));
        }
        popupWindow = ActivityUtils.showStringPopup(this, v, menuItems, new ActivityUtils.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions follow the insertion order above. Entry 1 calls adapter.removeFromCar,
                // which does nothing unless the item's isOn is 1.
                if (position == 0) {
                    AddTiresAndRimsActivity.start(TiresAndRimsActivity.this, item.uid);
                } else if (position == 1) {
                    adapter.removeFromCar(item);
                }
            }
        });
    }

    /**
     * Refreshes the header from the database. Both queries run on whatever thread calls this:
     * App.dbQueue from onCreate, or the adapter's refresh callback. Only the view changes are
     * posted to the main handler, and the two GarageItem results are captured as finals for that
     * posted task.
     */
    private void updatePrices() {
        if (car == null)
            return;
        final GarageItem tire = repository.selectCurrentTires(car.uid);
        final GarageItem disk = repository.selectCurrentDisks(car.uid);

        App.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no installed tire set the header shows the "no tires" text, clears the
                // season icon, disables the title and image so they stop opening the menu, and
                // dims them to 40 percent.
                if (tire == null) {
                    tireTitle.setText(R.string.wheelsView_noTires);
                    seasonImage.setImageDrawable(null);
                    tireTitle.setEnabled(false);
                    tireImage.setEnabled(false);
                    tireTitle.setAlpha(0.4F);
                    tireImage.setAlpha(0.4F);
                } else {
                    tireTitle.setText(tire.brand + " " + tire.model);
                    // getSeasonIcon maps the tire's subtype to a drawable. It returns 0 for an
                    // unknown or null subtype, so no icon is shown.
                    seasonImage.setImageResource(getSeasonIcon(tire));
                    tireTitle.setEnabled(true);
                    tireImage.setEnabled(true);
                    tireTitle.setAlpha(1f);
                    tireImage.setAlpha(1f);
                }

                // Rims carry no season, so this branch only switches the text, the enabled state
                // and the 40 percent dimming.
                if (disk == null) {
                    rimTitle.setText(R.string.wheelsView_noDisks);
                    rimTitle.setEnabled(false);
                    rimImage.setEnabled(false);
                    rimTitle.setAlpha(0.4F);
                    rimImage.setAlpha(0.4F);
                } else {
                    rimTitle.setText(disk.brand + " " + disk.model);
                    rimTitle.setEnabled(true);
                    rimImage.setEnabled(true);
                    rimTitle.setAlpha(1f);
                    rimImage.setAlpha(1f);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Close ends the activity and "add" opens the editor with a null uid, as opposed to list
        // taps, which pass a set's uid. The tire and rim branches look up the current set again at
        // click time instead of reusing the result of updatePrices.
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (car != null && (v.getId() == R.id.tire_text || v.getId() == R.id.tire_image)) {
            showItemMenu(v, repository.selectCurrentTires(car.uid));
        } else if (car != null && (v.getId() == R.id.rim_text || v.getId() == R.id.rim_image)) {
            showItemMenu(v, repository.selectCurrentDisks(car.uid));
        } else if (v.getId() == R.id.add_btn) {
            AddTiresAndRimsActivity.start(this, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before bindViews looks up views, and the
        // repository must exist before any header click or updatePrices call.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_tires_and_rims);
        bindViews();
        repository = new GarageItemDao();

        // The callback turns a swipe into a reveal of the row's action buttons. The content slides
        // by the swipe distance, and onSwiped does nothing, so rows are never dismissed.
        swipeHelper = new SwipeTouchHelper(new SwipeTouchHelper.SwipeCallback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // no drag, swipe flag 16 only
                return SwipeTouchHelper.SwipeCallback.makeMovementFlags(0, 16);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when a row's swipe interaction ends. It hides both buttons and shrinks the
                // delete container back to zero before the base class resets the view.
                if (viewHolder instanceof TiresAdapter.ItemViewHolder) {
                    TiresAdapter.ItemViewHolder h = (TiresAdapter.ItemViewHolder) viewHolder;
                    h.setupButton.setVisibility(View.GONE);
                    h.deleteButton.setVisibility(View.GONE);
                    h.deleteContainer.setMinimumWidth(0);
                }

                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh, float dx, float dy, int actionState, boolean isCurrentlyActive) {

                // Example: with dx = -250 the content moves 250 px left and the delete container
                // is at least 250 px wide. If the row's content is 420 px wide the threshold is
                // 200, so both buttons become visible; at dx = -150 they stay hidden.
                if (vh instanceof TiresAdapter.ItemViewHolder) {
                    TiresAdapter.ItemViewHolder h = (TiresAdapter.ItemViewHolder) vh;

                    h.contentView.setTranslationX(dx);
                    // The width grows as the content slides away, so the container fills the space
                    // the content leaves.
                    h.deleteContainer.setMinimumWidth((int) (-dx));

                    if (-dx >= h.getSwipeThreshold()) {
                        h.setupButton.setVisibility(View.VISIBLE);
                        h.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        h.setupButton.setVisibility(View.GONE);
                        h.deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The adapter starts with no cursor and gets data from refresh(). Each refresh ends in
        // onDataChanged, which re-reads the header through updatePrices.
        adapter = new TiresAdapter(null, new TiresAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                updatePrices();
            }
        });

        adapter.setEmptyMessage(getString(R.string.wheelsView_noComplects));
        recyclerView.setAdapter(adapter);
        // The same helper is attached to the list and given to the adapter. The adapter calls
        // resetSwipe after every install, remove or delete, so setSwipeHelper must run before any
        // row action can fire.
        swipeHelper.attachToRecyclerView(recyclerView);
        adapter.setSwipeHelper(swipeHelper);

        adapter.setClickListener(new CursorLoaderAdapter.PositionClickListener() {
            @Override
            public void onItemClick(int position) {
                // Closes any open swipe before leaving for the editor. The uid is read from the
                // row's cursor instead of a cached item.
                swipeHelper.resetSwipe();
                Cursor c = adapter.getCursorAt(position);
                String uid = c.getString(c.getColumnIndex("uid"));
                AddTiresAndRimsActivity.start(TiresAndRimsActivity.this, uid);
            }
        });

        // Pull-to-refresh is enabled only if a user is logged in when the activity is created; the
        // check is not repeated later.
        swipeContainer.setEnabled(SyncManager.isLoggedIn());
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull queues a sync. The SyncRunnable's callback stops the spinner and reloads
                // the list.
                App.dbQueue.execute(new SyncRunnable(TiresAndRimsActivity.this));
            }
        });

        // Two tasks are queued in this order: a sync of garage_items, then loading the current car
        // and filling the header.
        App.dbQueue.execute(new SyncRunnable(this));
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                car = AppDatabase.getInstance().getCurrentAuto();
                updatePrices();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list every time the screen comes back, for example after the editor closes.
        // Through the data-changed listener, this also updates the header.
        adapter.refresh();
    }

    /**
     * Subtype "1", "2" and "3" map to the summer, winter and all-season drawables; anything else,
     * including null, returns 0. The method is static so that the adapter's rows can use it too.
     */
    public static int getSeasonIcon(GarageItem tire) {
        if (tire.subtype != null) {
            if (tire.subtype.equals("1")) {
                return R.drawable.summer;
            } else if (tire.subtype.equals("2")) {
                return R.drawable.winter;
            } else if (tire.subtype.equals("3")) {
                return R.drawable.winter_summer;
            }
        }
        return 0;
    }

    /**
     * Holds the activity only weakly, so a queued or running sync does not keep a finished
     * activity in memory. When the reference has been cleared, the completion result is dropped.
     */
    private static class SyncRunnable implements Runnable {
        private WeakReference<TiresAndRimsActivity> activityRef;

        private SyncRunnable(TiresAndRimsActivity a) {
            this.activityRef = new WeakReference<>(a);
        }

        @Override
        public void run() {
            // The sync completion stops the pull-to-refresh spinner and reloads the list; the
            // callback ignores the success flag.
            SyncManager.syncTable(1, "garage_items", false, new SyncManager.SyncCallback() {
                @Override
                public void onComplete(boolean success) {
                    TiresAndRimsActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.swipeContainer.setRefreshing(false);
                        activity.adapter.refresh();
                    }
                }
            });
        }
    }

    /**
     * Binds each cursor row to a GarageItem and a card. It performs install, remove and delete on
     * App.dbQueue, then refreshes on the main thread and notifies its listener.
     */
    private static class TiresAdapter extends CursorLoaderAdapter<TiresAdapter.ItemViewHolder> {
        /**
         * Captured once in the constructor. If no current car exists at that moment, refresh only
         * re-notifies and never loads a cursor.
         */
        Auto car;
        SwipeTouchHelper swipeHelper;
        private GarageItemDao repository;
        OnDataChangedListener listener;

        TiresAdapter(Cursor c, OnDataChangedListener l) {
            super(c);
            this.car = AppDatabase.getInstance().getCurrentAuto();
            this.repository = new GarageItemDao();
            this.listener = l;
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, Cursor c) {
            GarageItem item = new GarageItem();

            c.getLong(c.getColumnIndex("id"));
            c.getLong(c.getColumnIndex("user_id"));
            item.uid = c.getString(c.getColumnIndex("uid"));
            item.type = c.getString(c.getColumnIndex("type"));
            item.brand = c.getString(c.getColumnIndex("brand"));
            item.model = c.getString(c.getColumnIndex("model"));
            item.size = c.getString(c.getColumnIndex("size"));
            item.probegCur = c.getInt(c.getColumnIndex("probeg_cur"));
            item.isOn = c.getInt(c.getColumnIndex("is_on"));
            item.comment = c.getString(c.getColumnIndex("comment"));
            item.subtype = c.getString(c.getColumnIndex("subtype"));
            c.getInt(c.getColumnIndex("sync"));

            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Type "1" is shown as a tire set with its season icon, and "2" as a disk set with no
            // season icon. For other types the title, image and season views keep whatever a
            // recycled holder last showed.
            if (item.type != null) {

                if (item.type.equals("1")) {
                    itemHolder.title.setText(String.format(App.getInstance().getString(R.string.wheelsView_complectTires), item.brand, item.model));
                    itemHolder.imageView.setImageResource(R.drawable.tire);
                    itemHolder.seasonImage.setImageResource(getSeasonIcon(item));
                } else if (item.type.equals("2")) {
                    itemHolder.title.setText(String.format(App.getInstance().getString(R.string.wheelsView_complectDisks), item.brand, item.model));
                    itemHolder.imageView.setImageResource(R.drawable.rim);
                    itemHolder.seasonImage.setImageDrawable(null);
                }
            }

            itemHolder.sizes.setText(String.format(App.getInstance().getString(R.string.wheelsView_complectSize), item.size));
            itemHolder.mileage.setText(App.getInstance().getString(R.string.all_mileage) + ": " + item.probegCur);

            // Sets with isOn equal to 1 are drawn at 40 percent opacity. The alpha is set in both
            // branches, so a recycled holder does not keep the previous row's dimming.
            boolean isOn = item.isOn == 1;

            if (isOn) {
                itemHolder.imageView.setAlpha(0.4F);
                itemHolder.seasonImage.setAlpha(0.4F);
                itemHolder.title.setAlpha(0.4F);
                itemHolder.sizes.setAlpha(0.4F);
                itemHolder.mileage.setAlpha(0.4F);
            } else {
                itemHolder.imageView.setAlpha(1f);
                itemHolder.seasonImage.setAlpha(1f);
                itemHolder.title.setAlpha(1f);
                itemHolder.sizes.setAlpha(1f);
                itemHolder.mileage.setAlpha(1f);
            }


            // The same button removes an installed set or installs one that is off the car; its
            // label follows the bound row's isOn value.
            itemHolder.setupButton.setText(isOn ? R.string.wheelsView_removeFromAuto : R.string.wheelsView_installOnAuto);
            itemHolder.setupButton.setTag(item);
            itemHolder.setupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item from the tag, not from the row being bound, so the state used
                    // is the one from the last bind of this view.
                    final GarageItem selected = (GarageItem) v.getTag();

                    if (selected.isOn == 1) {
                        removeFromCar(selected);
                    } else {

                        // Asks for confirmation before installing; cancelling only dismisses the
                        // dialog and closes the swipe.
                        final DialogBuilder dialog = new DialogBuilder(v.getContext(), R.layout.dialog_install_kit);

                        View rootLayout = dialog.getContentView();
                        TextView tv = rootLayout.findViewById(R.id.text_textView);
                        Button yesButton = rootLayout.findViewById(R.id.yes);
                        Button cancelButton = rootLayout.findViewById(R.id.cancel);

                        tv.setText(String.format(App.getInstance().getString(R.string.wheelsView_installRequest), selected.brand, selected.model));

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                swipeHelper.resetSwipe();
                            }
                        });

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // Only a confirmed install reaches the database, and the write
                                // runs off the main thread.
                                App.dbQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The database write runs here, before the syncTable call
                                        // and the main-thread refresh below, so both see it.
                                        // Installing a set first takes every set of the same type
                                        // off the car, so at most one tire set and one disk set is
                                        // installed at a time. Any other type value skips that
                                        // step and only calls setup.
                                        if (selected.type != null) {
                                            if (selected.type.equals("1")) {
                                                // если шины - снять все
                                                repository.removeAllTires(car.uid);
                                            } else if (selected.type.equals("2")) {
                                                // если диски - снять все
                                                repository.removeAllDisks(car.uid);
                                            }
                                        }
                                        repository.setup(1, 0, selected.uid);

                                        // Pushes the change with no completion callback; the list
                                        // is refreshed right after, without waiting for the sync
                                        // result.
                                        SyncManager.syncTable(0, "garage_items", false, null);

                                        // The refresh, toast and swipe reset touch views, so they
                                        // are posted back to the main thread.
                                        App.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                refresh();
                                                ViewUtils.showToastById(App.getInstance(), R.string.wheelsView_complectInstalled);
                                                swipeHelper.resetSwipe();
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        dialog.show();
                    }
                }
            });

            itemHolder.deleteButton.setTag(item);
            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The deletion dialog reuses the install layout and changes its title, message
                    // and confirm label.
                    final GarageItem selected = (GarageItem) v.getTag();

                    final DialogBuilder dialog = new DialogBuilder(v.getContext(), R.layout.dialog_install_kit);

                    View rootLayout = dialog.getContentView();
                    TextView tvTitle = rootLayout.findViewById(R.id.title_textView);
                    TextView tv = rootLayout.findViewById(R.id.text_textView);
                    Button yesButton = rootLayout.findViewById(R.id.yes);
                    Button cancelButton = rootLayout.findViewById(R.id.cancel);

                    tvTitle.setText(R.string.wheelsView_completDeletion);
                    tv.setText(String.format(App.getInstance().getString(R.string.wheelsView_deleteRequest), selected.brand, selected.model));
                    yesButton.setText(R.string.wheelsView_yesDeleteComplect);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            swipeHelper.resetSwipe();
                        }
                    });

                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            App.dbQueue.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // A logged-in user's set goes through setup(0, 2, uid); only
                                    // without a login is deleteByUid called. In both cases the
                                    // sync below runs.
                                    if (SyncManager.isLoggedIn()) {
                                        repository.setup(0, 2, selected.uid);
                                    } else {
                                        repository.deleteByUid(selected.uid);
                                    }

                                    SyncManager.syncTable(0, "garage_items", false, null);

                                    App.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            ViewUtils.showToastById(App.getInstance(), R.string.wheelsView_complectDeleted);
                                            swipeHelper.resetSwipe();
                                        }
                                    });
                                }
                            });
                        }
                    });

                    dialog.show();
                }
            });
        }

        @Override
        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tire_or_rim, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Used by the row's setup button and by the header menu. For an item whose isOn is not 1
         * it does nothing, so there is no toast, refresh or swipe reset.
         */
        public void removeFromCar(GarageItem item) {
            if (item.isOn == 1) {
                App.dbQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The write and the sync run on App.dbQueue; refresh, swipe reset and
                        // toast follow on the main thread.
                        repository.removeTireOrDisk(item.uid);

                        SyncManager.syncTable(0, "garage_items", false, null);

                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                                swipeHelper.resetSwipe();
                                ViewUtils.showToastById(App.getInstance(), R.string.wheelsView_complectRemoved);
                            }
                        });
                    }
                });
            }
        }

        public void setSwipeHelper(SwipeTouchHelper swipeHelper) {
            this.swipeHelper = swipeHelper;
        }

        /**
         * Reloads the list through selectPendingSync and swaps in the new cursor. Without a car it
         * only re-notifies the current data. The listener is called in both cases, so the activity
         * header is re-read even when no cursor was loaded.
         */
        public void refresh() {
            if (car != null) {
                Cursor newCursor = repository.selectPendingSync();
                swapCursor(newCursor);
            } else {
                notifyDataSetChanged();
            }

            if (listener != null) {
                listener.onDataChanged();
            }
        }

        /**
         * Holds a row's views. The content view slides during a swipe, exposing the delete
         * container that holds the setup and delete buttons.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder implements SwipeViewHolder {
            ImageView imageView;
            ImageView seasonImage;
            TextView title;
            TextView sizes;
            TextView mileage;
            TextView setupButton;
            TextView deleteButton;
            LinearLayout deleteContainer;
            RelativeLayout contentView;

            ItemViewHolder(View itemView) {
                super(itemView);
                setupButton = itemView.findViewById(R.id.setup_textView);
                deleteButton = itemView.findViewById(R.id.del_textView);
                deleteContainer = itemView.findViewById(R.id.del_container);
                imageView = itemView.findViewById(R.id.img);
                seasonImage = itemView.findViewById(R.id.season_image);
                title = itemView.findViewById(R.id.title);
                sizes = itemView.findViewById(R.id.sizes);
                LinearLayout v = itemView.findViewById(R.id.content);
                mileage = itemView.findViewById(R.id.probeg);
                contentView = itemView.findViewById(R.id.content_view);

                // Both action buttons start hidden; onChildDraw and clearView switch them as the
                // row is swiped.
                deleteButton.setVisibility(View.GONE);
                setupButton.setVisibility(View.GONE);
            }

            // swipe distance from which the action buttons are shown
            @Override
            public float getSwipeThreshold() {
                // Example: a content view measured 420 px wide gives 420 / 2.1 = 200 px. An
                // unmeasured view (width 0) gives 0, so any leftward swipe shows the buttons.
                return contentView.getMeasuredWidth() / 2.1f;
            }
        }

        /**
         * Called at the end of every refresh(); the activity uses it to re-read the header.
         */
        public interface OnDataChangedListener {
            void onDataChanged();
        }
    }
}
