/*
 * Runs the home dashboard. It shows a header with the selected auto, mileage, fuel use, cost per
 * distance and nearest reminder, five configurable category tiles with menus, and a ViewPager with
 * one spending-share chart page per category that has expenses. Every onResume and every
 * "ACTION_UPDATE" local broadcast calls refreshContent, which installs a new MainPagerAdapter and
 * queues DataLoader on App.dbQueue. DataLoader and its runnables read and write this activity
 * through the static accessors near the end, and AutoInfoUpdater calls MainPagerAdapter.reloadSums
 * to rebuild the pages. Database work runs on App.dbQueue or App.backgroundExecutor, and view
 * changes are posted back through App.mainHandler.
 */
package com.evritro.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpensesTable;
import app.db.UserReminders;
import app.network.ApiClient;
import app.network.ApiManager;
import app.network.SyncManager;
import app.util.MiscUtils;
import app.util.ViewUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chart.LineChartView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.alerts.AlertsActivity;
import com.evritro.ui.activity.autos.AddOrEditAutoActivity;
import com.evritro.ui.activity.autos.MyAutosActivity;
import com.evritro.ui.activity.documents.MyDocumentsActivity;
import com.evritro.ui.activity.expenses.ExpensesActivity;
import com.evritro.ui.activity.proversion.PromoActivity;
import com.evritro.ui.activity.statistics.StatisticActivity;
import com.evritro.ui.activity.statistics.StatisticGraphActivity;
import com.evritro.ui.activity.statistics.StatisticPetrolActivity;
import com.evritro.ui.activity.tires.TiresAndRimsActivity;
import com.evritro.ui.widget.CircleIndicator;
import com.evritro.ui.widget.SquareLinearLayout;

import androidx.core.content.ContextCompat;

import dialog.DialogBuilder;

import graph.LineGraphSetting;
import graph.LineGraphValue;

import app.http.ServerResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.Auto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Package-visible so PetrolStatsLoader logs under the same tag.
     */
    static final String TAG = "MainActivity";
    private static final String EXTRA_CURRENT_PAGE_POSITION = "currentPagePosition";
    /**
     * Written by PetrolStatsLoader on its executor thread and read by PetrolStatsUiUpdater; the
     * two share these averages through static fields rather than through the instance.
     */
    public static String avgLitres;
    public static String avgMoney;
    /**
     * Saved in onPause and onSaveInstanceState, restored in onCreate, and reapplied by reloadSums
     * once the pages are rebuilt.
     */
    private int currentPagePosition;
    private AutoDao autoRepo;
    private ExpensesTable expenseRepo;
    private UserReminders reminderRepo;
    /**
     * Set by DataLoader from the database's current auto. Null means no auto, and most tile clicks
     * then show the no-auto dialog instead of acting.
     */
    private Auto selectedAuto;
    private ViewPager viewPager;
    private CircleIndicator pageIndicator;

    private ImageView burgerIcon;
    private TextView titleText;
    private TextView probegValue;
    private View autoInfoContainer;
    private ImageView autoIcon;
    private TextView fuelConsumptionValue;
    private TextView remindersValue;
    private LinearLayout remindersContainer;
    private TextView reminderTitle;
    private ViewGroup costContainer;
    private TextView costValue;
    private SquareLinearLayout washContainer;
    private SquareLinearLayout petrolContainer;
    private SquareLinearLayout parkContainer;
    private SquareLinearLayout serviceContainer;
    private SquareLinearLayout financeContainer;
    private SquareLinearLayout burgerContainer;
    private SquareLinearLayout statContainer;
    private SquareLinearLayout homeContainer;
    private SquareLinearLayout otherContainer;
    private LinearLayout fuelConsumptionContainer;
    private LinearLayout graphicContainer;
    private ImageView washImage;
    private TextView washText;
    private ImageView petrolImage;
    private TextView petrolText;
    private ImageView parkImage;
    private TextView parkText;
    private ImageView serviceImage;
    private TextView serviceText;
    private ImageView financeImage;
    private TextView financeText;
    private TextView otherText;
    /**
     * Registered once in onCreate, then unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver autoChangeReceiver;
    private TextView ribbonTitle;
    private TextView ribbonPercent;
    private LinearLayout ribbonContainer;
    private ImageView ribbonImage;
    private ImageView bigRibbonImage;
    /**
     * Replaced on every refreshContent, so its categories stay empty until reloadSums posts the
     * new list.
     */
    private MainPagerAdapter pagerAdapter;

    private RelativeLayout topLayout;

    /**
     * Sets the default labels first, then overrides a tile only when MainButton.resolve returns a
     * button for its slot, so an unset slot keeps its default text. Tiles map to slots as wash
     * BUTTON1, petrol BUTTON2, park BUTTON3, service BUTTON4 and finance BUTTON5, the same mapping
     * onClick uses.
     */
    private void updateCategoryLabels() {
        washText.setText(R.string.cat_wash);
        petrolText.setText(R.string.cat_petrol);
        parkText.setText(R.string.cat_park);
        serviceText.setText(R.string.cat_service);
        financeText.setText(R.string.cat_finance);

        // A resolved button replaces this tile's background style, title and icon; a null result
        // leaves the default label set above.
        MainButton button1 = MainButton.resolve("BUTTON1");
        if (button1 != null) {
            washContainer.setBackgroundResource(button1.buttonStyle);
            washText.setText(button1.getPlainTitle());
            washImage.setImageResource(button1.iconRes);
        }

        MainButton button2 = MainButton.resolve("BUTTON2");
        if (button2 != null) {
            petrolContainer.setBackgroundResource(button2.buttonStyle);
            petrolText.setText(button2.getPlainTitle());
            petrolImage.setImageResource(button2.iconRes);
        }

        MainButton button3 = MainButton.resolve("BUTTON3");
        if (button3 != null) {
            parkContainer.setBackgroundResource(button3.buttonStyle);
            parkText.setText(button3.getPlainTitle());
            parkImage.setImageResource(button3.iconRes);
        }

        MainButton button4 = MainButton.resolve("BUTTON4");
        if (button4 != null) {
            serviceContainer.setBackgroundResource(button4.buttonStyle);
            serviceText.setText(button4.getPlainTitle());
            serviceImage.setImageResource(button4.iconRes);
        }

        MainButton button5 = MainButton.resolve("BUTTON5");
        if (button5 != null) {
            financeContainer.setBackgroundResource(button5.buttonStyle);
            financeText.setText(button5.getPlainTitle());
            financeImage.setImageResource(button5.iconRes);
        }

        // The same check decides in onClick whether the "other" tile opens the full category menu
        // or runs OTHER directly.
        if (MainButton.hasConfigured()) {
            otherText.setText(R.string.button_theRest);
        } else {
            otherText.setText(R.string.all_other);
        }
    }

    /**
     * Looks up every view in activity_main, makes this activity the click listener of the
     * clickable ones, and sizes the top area to the screen. onCreate calls it before anything
     * reads the view fields.
     */
    private void bindViews() {
        ImageView headerPhoto = (ImageView) findViewById(R.id.header_photo);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CircleIndicator) findViewById(R.id.indicator);

        burgerIcon = (ImageView) findViewById(R.id.ic_burger);
        burgerIcon.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title);
        probegValue = (TextView) findViewById(R.id.probeg_value);
        autoInfoContainer = findViewById(R.id.auto_name_and_probeg_container);
        autoInfoContainer.setOnClickListener(this);

        autoIcon = (ImageView) findViewById(R.id.auto_ic);
        autoIcon.setOnClickListener(this);

        LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.toolbar_container);

        TextView fuelConsumptionLabel = (TextView) findViewById(R.id.fuel_consumption_textView);
        fuelConsumptionValue = (TextView) findViewById(R.id.fuel_consumption_value_textView);

        reminderTitle = (TextView) findViewById(R.id.reminder_title_textView);
        remindersValue = (TextView) findViewById(R.id.reminders_value_textView);

        remindersContainer = (LinearLayout) findViewById(R.id.reminders_container);
        remindersContainer.setOnClickListener(this);

        costContainer = (ViewGroup) findViewById(R.id.cost_container);
        costContainer.setOnClickListener(this);

        TextView costLabel = (TextView) findViewById(R.id.cost_textView);
        costValue = (TextView) findViewById(R.id.cost_value_textView);

        washContainer = (SquareLinearLayout) findViewById(R.id.wash_container);
        washContainer.setOnClickListener(this);

        petrolContainer = (SquareLinearLayout) findViewById(R.id.petrol_container);
        petrolContainer.setOnClickListener(this);

        parkContainer = (SquareLinearLayout) findViewById(R.id.park_container);
        parkContainer.setOnClickListener(this);

        serviceContainer = (SquareLinearLayout) findViewById(R.id.service_container);
        serviceContainer.setOnClickListener(this);

        financeContainer = (SquareLinearLayout) findViewById(R.id.finance_container);
        financeContainer.setOnClickListener(this);

        burgerContainer = (SquareLinearLayout) findViewById(R.id.burger_container);
        burgerContainer.setOnClickListener(this);

        statContainer = (SquareLinearLayout) findViewById(R.id.stat_container);
        statContainer.setOnClickListener(this);

        homeContainer = (SquareLinearLayout) findViewById(R.id.home_container);
        homeContainer.setOnClickListener(this);

        otherContainer = (SquareLinearLayout) findViewById(R.id.other_container);
        otherContainer.setOnClickListener(this);

        fuelConsumptionContainer = (LinearLayout) findViewById(R.id.fuel_consumption_container);
        fuelConsumptionContainer.setOnClickListener(this);

        graphicContainer = (LinearLayout) findViewById(R.id.graphic_container);

        LinearLayout infoPanel = (LinearLayout) findViewById(R.id.info_panel);

        washImage = (ImageView) findViewById(R.id.wash_imageView);
        washText = (TextView) findViewById(R.id.wash_textView);

        petrolImage = (ImageView) findViewById(R.id.petrol_imageView);
        petrolText = (TextView) findViewById(R.id.petrol_textView);

        parkImage = (ImageView) findViewById(R.id.park_imageView);
        parkText = (TextView) findViewById(R.id.park_textView);

        serviceImage = (ImageView) findViewById(R.id.service_imageView);
        serviceText = (TextView) findViewById(R.id.service_textView);

        financeImage = (ImageView) findViewById(R.id.finance_imageView);
        financeText = (TextView) findViewById(R.id.finance_textView);

        otherText = (TextView) findViewById(R.id.other_textView);

        ribbonTitle = (TextView) findViewById(R.id.ribbon_title_textView);
        ribbonPercent = (TextView) findViewById(R.id.ribbon_percent_textView);
        ribbonContainer = (LinearLayout) findViewById(R.id.ribbon_container);
        ribbonImage = (ImageView) findViewById(R.id.ribbon_imageView);
        bigRibbonImage = (ImageView) findViewById(R.id.big_ribbon_imageView);


        topLayout = (RelativeLayout) findViewById(R.id.rlTop);
        LinearLayout llBottom = (LinearLayout) findViewById(R.id.llBottom);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        float height = displayMetrics.heightPixels;

        // The top area's weight is the share of screen height left after a band 1.08 times the
        // screen width. On a 1080×1920 screen that is (1920 − 1166.4) / 1920 ≈ 0.39. With a height
        // of 0, the parent LinearLayout sizes the area from this weight. When width × 1.08 exceeds
        // height, as on a wide landscape screen, the weight comes out negative.
        float weight = (float) ((height - width * 1.08F) / height);
        Log.e("hw=", String.valueOf(height) + " wei=" + String.valueOf(weight));
        LinearLayout.LayoutParams lltop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
        topLayout.setLayoutParams(lltop);

        // Keep the ribbon below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The top padding equals the status bar height, with 5 dp at the sides and 19 dp
            // below. Below Lollipop the layout's own padding stays.
            ribbonContainer.setPadding(ViewUtils.dpToPx(5), ViewUtils.getStatusBarHeight(this),
                    ViewUtils.dpToPx(5), ViewUtils.dpToPx(19));
            ribbonImage.setPadding(ViewUtils.dpToPx(5), ViewUtils.getStatusBarHeight(this),
                    ViewUtils.dpToPx(5), ViewUtils.dpToPx(19));
        }
    }

    /**
     * An empty name or value leaves the previous text in place, and a colour of 0 or less leaves
     * the previous colour. Callers pass 0 in the "no reminder" case so the colour is kept.
     * minColor is a colour resource id, resolved through ContextCompat.getColor.
     */
    @SuppressLint("ResourceType")
    private void updateReminderViews(String name, String minText, int minColor) {
        if (!TextUtils.isEmpty(name)) {
            reminderTitle.setText(name);
        }
        if (!TextUtils.isEmpty(minText)) {
            remindersValue.setText(minText);
        }
        if (minColor > 0) {
            remindersValue.setTextColor(ContextCompat.getColor(MainActivity.this, minColor));
        }
    }

    /**
     * Gives the average spend per distance unit: the total of all expenses divided by the span
     * between the smallest and largest mileage recorded in them. Example: 30000 spent between
     * mileages 10000 and 13000 gives 30000 / 3000 = 10. It returns 0 when either mileage is 0 or
     * less, when the total is 0 or less, or when the span is not positive, and
     * PetrolStatsUiUpdater shows 0 as no data. It is static and builds its own ExpensesTable;
     * DataLoader calls it from App.dbQueue.
     */
    static public double calcCostPerKm(Auto auto) {
        ExpensesTable expenseRepo = new ExpensesTable();
        double totalExp = expenseRepo.select_sumAll(auto.uid);
        Log.d(TAG, "calculateTotalCost; cost=" + totalExp);
        Cursor cursor = expenseRepo.selectMinMaxProbeg(auto.uid);
        cursor.moveToFirst();
        // Column 0 holds the smallest mileage and column 1 the largest, both read as text and
        // parsed to int.
        int minProbeg = MiscUtils.parseInt(cursor.getString(0));
        int maxProbeg = MiscUtils.parseInt(cursor.getString(1));
        double costPerKm = 0;
        if (minProbeg > 0 && maxProbeg > 0 && totalExp > 0 && minProbeg < maxProbeg) {
            if (maxProbeg > 0) {
                if (minProbeg < maxProbeg) {
                    costPerKm = totalExp / (maxProbeg - minProbeg);
                }

            }
        }
        Log.i(TAG, "calculateTotalCost; cost = " + totalExp + "; finalCost = " + costPerKm + "; probegMin = " +
                minProbeg + "; probegMax = " + maxProbeg);
        cursor.close();
        return costPerKm;
    }

    private void openAlerts() {
        Intent intent = new Intent(this, AlertsActivity.class);
        startActivity(intent);
    }

    /**
     * Tells the user that an auto is needed, tinted in the tapped tile's colours: bgButton for the
     * image and bgActButton for both buttons. The yes button checks the selected auto again when
     * tapped. It opens the add-auto screen when there is none and the autos list otherwise.
     */
    private void showNoAutoDialog(int bgButton, int bgActButton) {
        final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_not_auto);
        View dialogView = dialog.getContentView();
        ImageView buttImg = (ImageView) dialogView.findViewById(R.id.img);
        Button buttYes = (Button) dialogView.findViewById(R.id.yes);
        Button buttCancel = (Button) dialogView.findViewById(R.id.cancel);
        buttImg.setBackgroundResource(bgButton);
        buttYes.setBackgroundResource(bgActButton);
        buttCancel.setBackgroundResource(bgActButton);
        buttCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (getSelectedAuto(MainActivity.this) == null) {
                    startActivity(new Intent(MainActivity.this, AddOrEditAutoActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, MyAutosActivity.class));
                }
            }
        });
        dialog.show();
    }

    /**
     * Installs a fresh adapter, reattaches the indicator and the page listener, then queues
     * DataLoader. The adapter must be in place before queueing because AutoInfoUpdater later calls
     * reloadSums on whatever adapter is current.
     */
    private void refreshContent() {
        Log.d(TAG, "update;");
        // The new adapter reports zero pages until reloadSums fills its categories.
        pagerAdapter = new MainPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        // This runs on every resume and every broadcast, and each call adds a listener. Without
        // clearing, every earlier listener would also fire on each page change.
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "viewpager; onPageScrolled: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "viewpager; onPageScrollStateChanged: " + state);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "viewpager; onPageSelected: " + position);
                // Recolours the dots so the selected page's dot takes its category colour.
                updateIndicator(position);
            }
        });


        Log.d(TAG, "update: viewpager.getVisibility(): " + viewPager.getVisibility());


        App.dbQueue.execute(new DataLoader(this));
    }

    private void openMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Categories of the pager pages, each pairing a label string with a colour resource.
     * reloadSums adds them in this declaration order, so the pages appear in this order.
     */
    private enum StatCategory {
        PETROL(R.string.cat_petrol, R.color.tab_green),
        WASH(R.string.cat_wash, R.color.tab_blue),
        TRIP(R.string.cat_trip, R.color.tab_pink),
        SERVICE(R.string.cat_service, R.color.sun),
        FINANCE(R.string.cat_finance, R.color.tab_red),
        OTHER(R.string.cat_other, R.color.tab_cyan);

        public int labelRes;
        public int colorRes;

        StatCategory(int labelRes, int colorRes) {
            this.labelRes = labelRes;
            this.colorRes = colorRes;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ic_burger) {
            openMenu();
        } else if (v.getId() == R.id.auto_name_and_probeg_container) {
            if (selectedAuto == null) {
                return;
            }
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_edit_probeg);
            View view = dialog.getContentView();
            TextView hint = (TextView) view.findViewById(R.id.text_hint);
            final EditText probegEdit = (EditText) view.findViewById(R.id.probeg_edit);
            Button btnOk = (Button) view.findViewById(R.id.save_btn);
            Button btnCancel = (Button) view.findViewById(R.id.cancel);
            // The dialog is shown before its fields are filled. The hint names the distance unit,
            // and the field starts at the current mileage with the cursor at its end.
            dialog.show();
            hint.setText(String.format(getString(R.string.autoEditViewCtrlr_currentProbegTip), AppDatabase.getDistanceUnit(selectedAuto)));
            probegEdit.setText(MiscUtils.intToString(selectedAuto.probegCur));
            probegEdit.setSelection(probegEdit.length());

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Log.d(TAG, "Trying to update probeg to: " + probegEdit.getText().toString());
                    // The selected auto is read at tap time; refreshContent then reloads the
                    // header and pages with the new mileage.
                    AppDatabase.updateProbeg(getSelectedAuto(MainActivity.this),
                            MiscUtils.parseInt(probegEdit.getText().toString()), true);
                    refreshContent();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else if (v.getId() == R.id.auto_ic) {
            // showAutoPicker shows the no-auto dialog itself when nothing is selected.
            showAutoPicker();
        } else if (v.getId() == R.id.wash_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.blue_round_button_style, R.drawable.blue_round2_button_style);
                return;
            }
            // When BUTTON1 is configured it overrides this tile's default WASH action; the four
            // tiles below follow the same pattern with slots 2 to 5.
            MainButton button = MainButton.resolve("BUTTON1");
            if (button == null) {
                MainButton.WASH.run(this);
            } else {
                button.run(this);
            }
        } else if (v.getId() == R.id.petrol_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.green_round_button_style, R.drawable.green_round2_button_style);
                return;
            }
            MainButton button = MainButton.resolve("BUTTON2");
            if (button == null) {
                MainButton.PETROL.run(this);
            } else {
                button.run(this);
            }
        } else if (v.getId() == R.id.park_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.pink_round_button_style, R.drawable.pink_round2_button_style);
                return;
            }
            MainButton button = MainButton.resolve("BUTTON3");
            if (button == null) {
                MainButton.TRIP.run(this);
            } else {
                button.run(this);
            }
        } else if (v.getId() == R.id.service_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.orange_round_button_style, R.drawable.orange_round2_button_style);
                return;
            }
            MainButton button = MainButton.resolve("BUTTON4");
            if (button == null) {
                MainButton.SERVICE.run(this);
            } else {
                button.run(this);
            }
        } else if (v.getId() == R.id.finance_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.red_round_button_style, R.drawable.red_round2_button_style);
                return;
            }
            MainButton button = MainButton.resolve("BUTTON5");
            if (button == null) {
                MainButton.FINANCE.run(this);
            } else {
                button.run(this);
            }
        } else if (v.getId() == R.id.burger_container) {
            openMenu();
        } else if (v.getId() == R.id.stat_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.cyan_round_button_style, R.drawable.cyan_round2_button_style);
                return;
            }
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_stat_menu);
            dialog.setMenuStyle(true);
            View menu = dialog.getContentView();
            dialog.show();
            // setClickListeners gives each listed id this one listener. The listener closes the
            // menu first, then branches on the tapped id.
            ViewUtils.setClickListeners(menu, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (v.getId() == R.id.pie) {
                        startActivity(new Intent(MainActivity.this, StatisticActivity.class));
                    } else if (v.getId() == R.id.report) {
                        startActivity(new Intent(MainActivity.this, ExpensesActivity.class));
                    } else if (v.getId() == R.id.petrol_usage) {
                        startActivity(new Intent(MainActivity.this, StatisticPetrolActivity.class));
                    } else if (v.getId() == R.id.email_report) {
                        // The e-mail report needs SyncManager to report a login; otherwise a toast
                        // asks the user to register.
                        if (SyncManager.isLoggedIn()) {
                            startActivity(new Intent(MainActivity.this, EmailReportActivity.class));
                        } else {
                            ViewUtils.showToastById(getBaseContext(), R.string.all_registerToUse);
                        }
                    } else if (v.getId() == R.id.longtrip) {
                        startActivity(new Intent(MainActivity.this, TripCostActivity.class));
                    }
                }
            }, R.id.pie, R.id.report, R.id.petrol_usage, R.id.email_report, R.id.longtrip);
        } else if (v.getId() == R.id.home_container) {
            // This menu opens without a selected auto; only its tires entry checks for one.
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_home_menu);
            dialog.setMenuStyle(true);
            View menu = dialog.getContentView();
            dialog.show();
            ViewUtils.setClickListeners(menu, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (v.getId() == R.id.autos) {
                        startActivity(new Intent(MainActivity.this, MyAutosActivity.class));
                    } else if (v.getId() == R.id.docs) {
                        startActivity(new Intent(MainActivity.this, MyDocumentsActivity.class));
                    } else if (v.getId() == R.id.tire) {
                        if (getSelectedAuto(MainActivity.this) == null) {
                            showNoAutoDialog(R.drawable.cyan_round_button_style, R.drawable.cyan_round2_button_style);
                            return;
                        }
                        startActivity(new Intent(MainActivity.this, TiresAndRimsActivity.class));
                    } else if (v.getId() == R.id.alerts) {
                        openAlerts();
                    }
                }
            }, R.id.autos, R.id.docs, R.id.tire, R.id.alerts);
        } else if (v.getId() == R.id.other_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.cyan_round_button_style, R.drawable.cyan_round2_button_style);
                return;
            }
            // With any button configured, a menu lists all six default actions, each run through
            // its MainButton constant. With none configured, OTHER runs at once.
            if (MainButton.hasConfigured()) {
                final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_rest_menu);
                dialog.setMenuStyle(true);
                View menu = dialog.getContentView();
                dialog.show();
                ViewUtils.setClickListeners(menu, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (v.getId() == R.id.wash_container) {
                            MainButton.WASH.run(MainActivity.this);
                        } else if (v.getId() == R.id.petrol_container) {
                            MainButton.PETROL.run(MainActivity.this);
                        } else if (v.getId() == R.id.park_container) {
                            MainButton.TRIP.run(MainActivity.this);
                        } else if (v.getId() == R.id.service_container) {
                            MainButton.SERVICE.run(MainActivity.this);
                        } else if (v.getId() == R.id.finance_container) {
                            MainButton.FINANCE.run(MainActivity.this);
                        } else if (v.getId() == R.id.other_container) {
                            MainButton.OTHER.run(MainActivity.this);
                        }
                    }
                }, R.id.wash_container, R.id.petrol_container, R.id.park_container, R.id.service_container,
                        R.id.finance_container, R.id.other_container);
            } else {
                MainButton.OTHER.run(this);
            }

        } else if (v.getId() == R.id.cost_container) {
            // This container only explains the cost figure in a toast.
            ViewUtils.showToastById(this, R.string.dashBoardVCtrl_totalCostTip);
        } else if (v.getId() == R.id.fuel_consumption_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.cyan_round_button_style, R.drawable.cyan_round2_button_style);
                return;
            }
            Intent intent = new Intent(this, StatisticPetrolActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.reminders_container) {
            if (selectedAuto == null) {
                showNoAutoDialog(R.drawable.cyan_round_button_style, R.drawable.cyan_round2_button_style);
                return;
            }
            openAlerts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
        autoRepo = new AutoDao();
        expenseRepo = new ExpensesTable();
        reminderRepo = new UserReminders();
        if (autoChangeReceiver == null) {
            autoChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e(TAG, "onReceive, BroadcastReceiver");
                    refreshContent();
                }
            };
            LocalBroadcastManager.getInstance(App.getInstance())
                    .registerReceiver(autoChangeReceiver, new IntentFilter("ACTION_UPDATE"));
        }
        if (savedInstanceState != null) {
            currentPagePosition = savedInstanceState.getInt(EXTRA_CURRENT_PAGE_POSITION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after unregistering so a repeated call does not unregister again.
        if (autoChangeReceiver != null) {
            LocalBroadcastManager.getInstance(App.getInstance())
                    .unregisterReceiver(autoChangeReceiver);
            autoChangeReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored so the rebuild in the next onResume returns to the same page.
        currentPagePosition = viewPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        refreshContent();
        // Labels depend only on MainButton settings, not on the loaded data, so their order
        // against refreshContent does not matter.
        updateCategoryLabels();

        // The ribbon is hidden and its handler dropped until the promo request answers. On error,
        // or on a reply that is not an "OK" array with an offer, both ribbon views stay hidden.
        ribbonContainer.setOnClickListener(null);
        ribbonContainer.setVisibility(View.GONE);
        ribbonImage.setVisibility(View.GONE);
        enqueueRequest(ApiClient.getApiService().getPromoOffer(false),
                new ApiManager.Callback<ServerResponse>() {
                    @Override
                    public void onSuccess(ApiManager.Result<ServerResponse> result) {
                        final ServerResponse response = result.data;
                        if (response == null) {
                            return;
                        }
                        try {
                            // The reply is a JSON array: element 0 is a status, and when that is
                            // "OK", element 1 is the offer as a JSON object in string form.
                            JSONArray reply = new JSONArray(response.bodyString());
                            if (reply.length() == 0) {
                                return;
                            }
                            String status = reply.getString(0);
                            Log.e(TAG, "onResume, status = " + status + "; length = " + reply.length() + "; Array: " + reply);
                            if (status.equals("OK") && reply.length() > 1) {
                                final JSONObject offer = new JSONObject(reply.getString(1));
                                String type = offer.getString("type");
                                // Only a "pro" offer is shown; any other type hides both ribbon
                                // views. getString throws when a key is missing, and the catch
                                // below only prints the error, leaving the ribbon as far as it had
                                // been set.
                                if (type != null && type.equals("pro")) {
                                    String clearPress = offer.getString("clear_press");
                                    offer.getString("sm_font");
                                    String title1 = offer.getString("sm_title1");
                                    String title2 = offer.getString("sm_title2");
                                    String icon = offer.getString("sm_icon");
                                    if (icon != null && icon.equals("gift")) {
                                        getRibbonImage(MainActivity.this).setImageResource(R.drawable.ic_i26_gift);
                                        getBigRibbonImage(MainActivity.this).setImageResource(R.drawable.ic_i26_gift);
                                    } else {
                                        getRibbonImage(MainActivity.this).setImageResource(R.drawable.ic_i26_percent);
                                        getBigRibbonImage(MainActivity.this).setImageResource(R.drawable.ic_i26_percent);
                                    }

                                    // Once the ribbon has been tapped, a stored flag makes only
                                    // the small image show; before that, the full ribbon shows.
                                    if (App.getSettings().getBoolean("RIBBON_PROMO_CLICKED")) {
                                        getRibbonContainer(MainActivity.this).setVisibility(View.GONE);
                                        getRibbonImage(MainActivity.this).setVisibility(View.VISIBLE);
                                    } else {
                                        getRibbonContainer(MainActivity.this).setVisibility(View.VISIBLE);
                                        getRibbonImage(MainActivity.this).setVisibility(View.GONE);
                                    }

                                    // A "clear_press" of "1" forces the small image whatever the
                                    // stored flag says.
                                    if (clearPress != null && clearPress.equals("1")) {
                                        getRibbonContainer(MainActivity.this).setVisibility(View.GONE);
                                        getRibbonImage(MainActivity.this).setVisibility(View.VISIBLE);
                                    }
                                    getRibbonTitle(MainActivity.this).setText(title1);
                                    getRibbonPercent(MainActivity.this).setText(title2);

                                    // Tapping collapses the ribbon, records the tap and opens
                                    // PromoActivity with the whole offer JSON. The small image
                                    // forwards its taps here through performClick.
                                    getRibbonContainer(MainActivity.this).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getRibbonContainer(MainActivity.this).setVisibility(View.GONE);
                                            getRibbonImage(MainActivity.this).setVisibility(View.VISIBLE);
                                            App.getSettings().putBoolean("RIBBON_PROMO_CLICKED", true);
                                            startActivity(new Intent(MainActivity.this, PromoActivity.class).putExtra("EXTRA_JSON", offer.toString()));
                                        }
                                    });

                                    getRibbonImage(MainActivity.this).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getRibbonContainer(MainActivity.this).performClick();
                                        }
                                    });
                                } else {
                                    getRibbonContainer(MainActivity.this).setVisibility(View.GONE);
                                    getRibbonImage(MainActivity.this).setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ApiManager.ErrorResult error) {
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves currentPagePosition as onPause last set it, rather than reading the pager.
        outState.putInt(EXTRA_CURRENT_PAGE_POSITION, currentPagePosition);
    }

    /**
     * Lists the autos from selectUnsynced by brand and model and lets the user choose the current
     * one. Labels and uids are added in step, so the dialog's index maps straight into pickedUids.
     */
    void showAutoPicker() {
        if (selectedAuto == null) {
            showNoAutoDialog(R.drawable.blue_round_button_style, R.drawable.blue_round2_button_style);
            return;
        }
        final ArrayList<String> pickedUids = new ArrayList<String>();
        final ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        Cursor autosCursor = autoRepo.selectUnsynced();
        autosCursor.moveToFirst();
        while (!autosCursor.isAfterLast()) {
            Auto auto = new Auto();
            auto.id = autosCursor.getLong(autosCursor.getColumnIndex("id"));
            autosCursor.getLong(autosCursor.getColumnIndex("user_id"));
            auto.uid = autosCursor.getString(autosCursor.getColumnIndex("uid"));
            auto.brandId = autosCursor.getLong(autosCursor.getColumnIndex("brand_id"));
            auto.modelId = autosCursor.getLong(autosCursor.getColumnIndex("model_id"));
            auto.model = autosCursor.getString(autosCursor.getColumnIndex("model"));
            auto.year = autosCursor.getInt(autosCursor.getColumnIndex("year"));
            autosCursor.getString(autosCursor.getColumnIndex("color"));
            auto.currency = autosCursor.getString(autosCursor.getColumnIndex("currency"));
            auto.probegInit = autosCursor.getInt(autosCursor.getColumnIndex("probeg_init"));
            auto.probegCur = autosCursor.getInt(autosCursor.getColumnIndex("probeg_cur"));
            auto.powerTypeId = autosCursor.getLong(autosCursor.getColumnIndex("power_type_id"));
            autosCursor.getLong(autosCursor.getColumnIndex("petrol_type_id"));
            auto.metric = autosCursor.getString(autosCursor.getColumnIndex("metric"));
            auto.metricVol = autosCursor.getString(autosCursor.getColumnIndex("metric_vol"));
            auto.vin = autosCursor.getString(autosCursor.getColumnIndex("vin"));
            auto.comment = autosCursor.getString(autosCursor.getColumnIndex("comment"));
            auto.created = autosCursor.getString(autosCursor.getColumnIndex("created"));
            auto.isCur = autosCursor.getInt(autosCursor.getColumnIndex("is_cur"));
            autosCursor.getString(autosCursor.getColumnIndex("timestamp"));
            autosCursor.getString(autosCursor.getColumnIndex("sts"));
            autosCursor.getString(autosCursor.getColumnIndex("last_order"));
            autosCursor.getInt(autosCursor.getColumnIndex("sync"));
            autosCursor.getString(autosCursor.getColumnIndex("checksum"));

            dialogAdapter.add(AppDatabase.findAutoBrand(auto.brandId).brand + " " + auto.model);
            pickedUids.add(auto.uid);
            autosCursor.moveToNext();
            Log.i(TAG, "showAutoList; Brand: " + auto.brandId + "; Model: " + auto.model +
                    "; Uid: " + auto.uid);
        }
        autosCursor.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dashBoardVCtrl_chooseCurrentAuto);
        builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String selectedUid = pickedUids.get(which);
                // The switch runs on App.dbQueue. Each listed auto's uid is passed to updateIsCur
                // with 0, each in its own transaction, and then the chosen uid is passed with 1 in
                // a final transaction.
                App.dbQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        Cursor cursor = autoRepo.selectUnsynced();
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final String rowUid =
                                    cursor.getString(cursor.getColumnIndex("uid"));
                            AppDatabase.runInTransaction(App.database, new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Update isCur(0) for uid: " + rowUid);
                                    autoRepo.updateIsCur(0, rowUid);
                                }
                            });
                            cursor.moveToNext();
                        }
                        cursor.close();
                        AppDatabase.runInTransaction(App.database, new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Update isCur(1) for uid: " + selectedUid);
                                autoRepo.updateIsCur(1, selectedUid);
                            }
                        });

                        // Cleared after the writes and before refreshContent is posted; the autos
                        // table sync then starts from this queue thread.
                        AppDatabase.getInstance().clearCache();
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Now update");
                                refreshContent();
                            }
                        });
                        SyncManager.syncTable(1, "autos", false, null);
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Paints every dot black, then the dot at pos in its category colour. If there is no dot at
     * pos, every dot stays black, for example with a saved position of 4 when only three
     * categories now have expenses. The dots' backgrounds must be GradientDrawable for the casts
     * to succeed.
     */
    void updateIndicator(int pos) {
        Log.d(TAG, "updateIndicator, position = " + pos + "; indicator.getChildCount() = " +
                pageIndicator.getChildCount());
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            View v = pageIndicator.getChildAt(i);
            if (v != null) {
                GradientDrawable indicatorDrawable = (GradientDrawable) v.getBackground();
                indicatorDrawable.setColor(Color.BLACK);
                v.setBackground(indicatorDrawable);
            }
        }
        View view = pageIndicator.getChildAt(pos);
        if (view == null) {
            return;
        }
        GradientDrawable indicatorDrawable = (GradientDrawable) view.getBackground();
        // Expects categories to have an entry at every index that has a dot.
        indicatorDrawable.setColor(ContextCompat.getColor(pageIndicator.getContext(), pagerAdapter.categories.get(pos).colorRes));
        view.setBackground(indicatorDrawable);
    }

    /**
     * These static accessors let DataLoader, AutoInfoUpdater and the petrol runnables in this
     * package reach the activity's private fields.
     */
    static Auto getSelectedAuto(MainActivity activity) {
        return activity.selectedAuto;
    }

    static ImageView getBigRibbonImage(MainActivity activity) {
        return activity.bigRibbonImage;
    }

    static TextView getCostValue(MainActivity activity) {
        return activity.costValue;
    }

    static TextView getFuelConsumptionValue(MainActivity activity) {
        return activity.fuelConsumptionValue;
    }

    static LinearLayout getGraphicContainer(MainActivity activity) {
        return activity.graphicContainer;
    }

    static CircleIndicator getPageIndicator(MainActivity activity) {
        return activity.pageIndicator;
    }

    static MainPagerAdapter getPagerAdapter(MainActivity activity) {
        return activity.pagerAdapter;
    }

    static TextView getProbegValue(MainActivity activity) {
        return activity.probegValue;
    }

    static LinearLayout getRibbonContainer(MainActivity activity) {
        return activity.ribbonContainer;
    }

    static ImageView getRibbonImage(MainActivity activity) {
        return activity.ribbonImage;
    }

    static TextView getRibbonPercent(MainActivity activity) {
        return activity.ribbonPercent;
    }

    static TextView getRibbonTitle(MainActivity activity) {
        return activity.ribbonTitle;
    }

    static ExpensesTable getExpenseRepo(MainActivity activity) {
        return activity.expenseRepo;
    }

    static UserReminders getReminderRepo(MainActivity activity) {
        return activity.reminderRepo;
    }

    static TextView getTitleText(MainActivity activity) {
        return activity.titleText;
    }

    static ViewPager getViewPager(MainActivity activity) {
        return activity.viewPager;
    }

    static void setSelectedAuto(MainActivity activity, Auto auto) {
        activity.selectedAuto = auto;
    }

    static void setReminderInfo(MainActivity activity, String name, String minText, int minColor) {
        activity.updateReminderViews(name, minText, minColor);
    }

    /**
     * Pager adapter with one chart page per category whose expense sum is positive. reloadSums
     * fills the sums and percents on App.dbQueue and rebuilds categories on App.mainHandler.
     * getCount, instantiateItem and buildLineGraph all read categories, so they see no pages until
     * that post runs.
     */
    class MainPagerAdapter extends PagerAdapter {
        double petrolSum;
        double washSum;
        double tripSum;
        double serviceSum;
        double financeSum;
        double otherSum;
        double petrolPercent;
        double washPercent;
        double tripPercent;
        double servicePercent;
        double financePercent;
        double otherPercent;
        /**
         * Holds only categories with a positive sum, in StatCategory order; it changes only in the
         * step that reloadSums posts.
         */
        List<StatCategory> categories = new ArrayList<>();

        private MainPagerAdapter() {
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return (v == obj);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        /**
         * Builds one graph value per listed category, with its label, colour and share of total
         * spend. The last argument is 10 for the category of the page being built and 0 for the
         * rest, so pages differ only in that argument.
         */
        private LineGraphSetting buildLineGraph(Context ctx, int pagePosition) {
            List<LineGraphValue> listValue = new ArrayList<LineGraphValue>();
            for (int i = 0; i < categories.size(); i++) {
                StatCategory category = categories.get(i);
                double percent = 0;
                if (category == StatCategory.PETROL) {
                    percent = petrolPercent;
                } else if (category == StatCategory.WASH) {
                    percent = washPercent;
                } else if (category == StatCategory.TRIP) {
                    percent = tripPercent;
                } else if (category == StatCategory.SERVICE) {
                    percent = servicePercent;
                } else if (category == StatCategory.FINANCE) {
                    percent = financePercent;
                } else if (category == StatCategory.OTHER) {
                    percent = otherPercent;
                }
                listValue.add(new LineGraphValue(ctx.getString(category.labelRes),
                        ContextCompat.getColor(ctx, category.colorRes),
                        (float) percent,
                        (pagePosition == i) ? 10 : 0));
            }
            Log.d(TAG, "MainPagerAdapter; makeLineGraphAllSetting; types.size() = "
                    + categories.size());
            // Every page gets the same fixed constructor arguments, a white main colour and zero
            // start and end offsets.
            LineGraphSetting lineCardData = new LineGraphSetting(20, 20, 0, 0, 0, 0, 0, listValue);
            lineCardData.setMainColor(Color.WHITE);
            lineCardData.setOffsetStart(0);
            lineCardData.setOffsetEnd(0);
            return lineCardData;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            final Context context = container.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View pageView = inflater.inflate(R.layout.tab_graph, null);
            ViewGroup lineGraphContainer = (ViewGroup) pageView.findViewById(R.id.layoutGraphView);
            final TextView questionButton = (TextView) pageView.findViewById(R.id.question_textView);
            TextView lbInfoPanelOne = (TextView) pageView.findViewById(R.id.tab_info_panel_1_textView);
            TextView lbInfoPanelTwo = (TextView) pageView.findViewById(R.id.tab_info_panel_2_textView);
            TextView lbInfoPanelThree = (TextView) pageView.findViewById(R.id.tab_info_panel_3_textView);
            // With no categories, the page holds only the chart built from the empty list.
            if (!categories.isEmpty()) {
                final StatCategory category = categories.get(pos);
                lbInfoPanelOne.setText(context.getString(category.labelRes));
                int color = ContextCompat.getColor(context, category.colorRes);
                lbInfoPanelOne.setTextColor(color);
                // The question button's background must be a GradientDrawable; its fill takes the
                // category colour.
                GradientDrawable drawable = (GradientDrawable) (questionButton.getBackground());
                drawable.setColor(color);
                questionButton.setBackground(drawable);
                questionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "other" is the starting value, so a category matching no branch still
                        // passes "other".
                        String type = "other";
                        if (category == StatCategory.PETROL) {
                            type = "petrol";
                        } else if (category == StatCategory.WASH) {
                            type = "wash";
                        } else if (category == StatCategory.TRIP) {
                            type = "trip";
                        } else if (category == StatCategory.SERVICE) {
                            type = "service";
                        } else if (category == StatCategory.FINANCE) {
                            type = "finance";
                        } else if (category == StatCategory.OTHER) {
                            type = "other";
                        }
                        container.getContext().startActivity(
                                new Intent(container.getContext(), StatisticGraphActivity.class)
                                        .putExtra("EXTRA_TYPE", type));
                    }
                });
                if (category == StatCategory.PETROL) {
                    lbInfoPanelTwo.setText("");
                    // The second panel is cleared and the third shows this category's total
                    // through formatMoney.
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(petrolSum));
                } else if (category == StatCategory.WASH) {
                    lbInfoPanelTwo.setText("");
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(washSum));
                } else if (category == StatCategory.TRIP) {
                    lbInfoPanelTwo.setText("");
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(tripSum));
                } else if (category == StatCategory.SERVICE) {
                    lbInfoPanelTwo.setText("");
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(serviceSum));
                } else if (category == StatCategory.FINANCE) {
                    lbInfoPanelTwo.setText("");
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(financeSum));
                } else if (category == StatCategory.OTHER) {
                    lbInfoPanelTwo.setText("");
                    lbInfoPanelThree.setText(MiscUtils.formatMoney(otherSum));
                }
            }
            LineChartView lineChartView = new LineChartView(context, buildLineGraph(context, pos));
            lineGraphContainer.addView(lineChartView);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int pos, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged, so rebuilt categories and sums reach all pages.
            return POSITION_NONE;
        }

        /**
         * Loads the six category sums for the selected auto, derives each one's share of the
         * total, then posts the category rebuild. Example: petrol 600, wash 200, service 200 and
         * the rest 0 give 60, 20 and 20 percent, and the pages become PETROL, WASH and SERVICE.
         * Without a selected auto it returns at once and the pages stay empty.
         */
        void reloadSums() {
            if (getSelectedAuto(MainActivity.this) == null) {
                return;
            }
            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    petrolSum = MiscUtils.unboxDouble(expenseRepo.select_sumPetrol(getSelectedAuto(MainActivity.this).uid));
                    washSum = MiscUtils.unboxDouble(expenseRepo.select_sumWash(getSelectedAuto(MainActivity.this).uid));
                    tripSum = MiscUtils.unboxDouble(expenseRepo.select_sumTrip(getSelectedAuto(MainActivity.this).uid));
                    serviceSum = MiscUtils.unboxDouble(expenseRepo.select_sumService(getSelectedAuto(MainActivity.this).uid));
                    financeSum = MiscUtils.unboxDouble(expenseRepo.select_sumFinance(getSelectedAuto(MainActivity.this).uid));
                    otherSum = MiscUtils.unboxDouble(expenseRepo.select_sumOther(getSelectedAuto(MainActivity.this).uid));
                    Log.d(TAG, "MainPagerAdapter; auto.uid = " + getSelectedAuto(MainActivity.this).uid + "; petrolSum = " + petrolSum +
                            "; washSum = " + washSum + "; tripSum = " + tripSum + "; serviceSum = " + serviceSum +
                            "; financeSum = " + financeSum + "; otherSum = " + otherSum);
                    // When every sum is zero, no category is listed afterwards, so buildLineGraph
                    // reads none of the percents.
                    double allSum = petrolSum + washSum + tripSum + serviceSum + financeSum + otherSum;
                    petrolPercent = petrolSum / allSum * 100.0;
                    washPercent = washSum / allSum * 100.0;
                    tripPercent = tripSum / allSum * 100.0;
                    servicePercent = serviceSum / allSum * 100.0;
                    financePercent = financeSum / allSum * 100.0;
                    otherPercent = otherSum / allSum * 100.0;
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // categories is rebuilt before notifyDataSetChanged because getCount
                            // reads it. The indicator's observer is told separately so its dot
                            // count matches, and only then is the saved page recoloured and
                            // selected.
                            categories.clear();
                            if (petrolSum > 0) {
                                categories.add(StatCategory.PETROL);
                            }
                            if (washSum > 0) {
                                categories.add(StatCategory.WASH);
                            }
                            if (tripSum > 0) {
                                categories.add(StatCategory.TRIP);
                            }
                            if (serviceSum > 0) {
                                categories.add(StatCategory.SERVICE);
                            }
                            if (financeSum > 0) {
                                categories.add(StatCategory.FINANCE);
                            }
                            if (otherSum > 0) {
                                categories.add(StatCategory.OTHER);
                            }
                            notifyDataSetChanged();
                            getPageIndicator(MainActivity.this).getDataSetObserver().onChanged();
                            updateIndicator(currentPagePosition);
                            // ViewPager clamps a position past the last page, so the last page is
                            // shown, while updateIndicator above may have left every dot black.
                            getViewPager(MainActivity.this).setCurrentItem(currentPagePosition);
                        }
                    });
                }
            });

        }
    }
}
