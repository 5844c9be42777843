/*
 * Shows how the current car's expenses split across six categories for a chosen period, drawn as
 * colored square tiles sized by each category's share. onCreate binds the views and calls
 * loadStatistics. loadStatistics reads the current auto and six category sums on App.dbQueue for
 * whichever period flag is set, then posts renderSquares to App.mainHandler. renderSquares turns
 * the sums into whole percents, fills the totals, and waits for a layout pass so it knows the
 * container sizes before placing tiles in rows. A period click restyles the buttons, sets one flag
 * and reloads; a tile click opens StatisticGraphActivity with the tile's tag.
 */
package com.evritro.ui.activity.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.AppDatabase;
import app.db.ExpensesTable;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;

import model.Auto;

import app.util.MiscUtils;
import app.util.ViewUtils;

import androidx.core.content.ContextCompat;

public class StatisticActivity extends BaseActivity implements View.OnClickListener {

    private ImageView closeButton;
    private TextView byMonthButton;
    private TextView period30DaysButton;
    private TextView period90DaysButton;
    private TextView period1YearButton;
    private TextView periodTotalButton;

    private TextView totalText;
    private TextView total2Text;
    private ViewGroup squaresContainer;

    /**
     * Period selectors: 30 days is the default, and onClick sets one flag true and the other three
     * false, so loadStatistics always finds exactly one branch to run.
     */
    private boolean period30Days = true;
    private boolean period90Days;
    private boolean period1Year;
    private boolean periodTotal;

    /**
     * Per-category sums for the selected period, written on the dbQueue thread and then read by
     * the runnable posted to App.mainHandler; each load overwrites all six.
     */
    double petrolCost;
    double washCost;
    double tripCost;
    double serviceCost;
    double financeCost;
    double otherCost;

    /**
     * Loaded on the dbQueue thread; its uid keys every sum query, and renderSquares later reads
     * its probeg values for the second total.
     */
    private Auto auto;
    private ExpensesTable expensesTable;

    /**
     * Tile rows: squares1Container takes shares above 50%, squares21Container takes 10-50%, and
     * squares22Container/squares23Container take shares of 10% or less.
     */
    private ViewGroup squares1Container;
    private ViewGroup squares21Container;
    private ViewGroup squares22Container;
    private ViewGroup squares23Container;

    /**
     * Gap kept on every side of a tile; tileSize subtracts twice this value so that a tile plus
     * its margins fills the intended fraction of the row.
     */
    private int marginPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_statistic);
        expensesTable = new ExpensesTable();
        // Views are bound before loadStatistics, because its posted render writes into totalText
        // and the square containers.
        bindViews();
        loadStatistics();
        // marginPx is read only inside the tile-placing code, which runs later from the posted
        // render and its layout listener, not during this method.
        marginPx = ViewUtils.dpToPx(5);
    }

    /**
     * Looks up the views and registers this activity as the click listener for the close, by-month
     * and four period buttons, so onClick can dispatch on view id.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        byMonthButton = findViewById(R.id.byMonth);
        byMonthButton.setOnClickListener(this);
        period30DaysButton = findViewById(R.id.period_30Days);
        period30DaysButton.setOnClickListener(this);
        period90DaysButton = findViewById(R.id.period_90Days);
        period90DaysButton.setOnClickListener(this);
        period1YearButton = findViewById(R.id.period_1Year);
        period1YearButton.setOnClickListener(this);
        periodTotalButton = findViewById(R.id.period_total);
        periodTotalButton.setOnClickListener(this);

        totalText = findViewById(R.id.total);
        total2Text = findViewById(R.id.total2);
        squares1Container = findViewById(R.id.squares_1container);
        ViewGroup squares2Container = findViewById(R.id.squares_2container);
        squares21Container = findViewById(R.id.squares_21container);
        squares22Container = findViewById(R.id.squares_22container);
        squares23Container = findViewById(R.id.squares_23container);
        squaresContainer = findViewById(R.id.squares_container);
    }

    /**
     * Runs the queries on App.dbQueue and hands the results to the main handler, because
     * renderSquares touches views. Each call reloads the current auto and overwrites the six cost
     * fields.
     */
    private void loadStatistics() {
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                auto = AppDatabase.getInstance().getCurrentAuto();

                // The flags pick one of four families of ExpensesTable sums: 30 days, 90 days, one
                // year, or all time.
                if (period30Days) {
                    petrolCost = expensesTable.select_sumPetrol30d(auto.uid);
                    washCost = expensesTable.select_sumWash30d(auto.uid);
                    tripCost = expensesTable.select_sumTrip30d(auto.uid);
                    serviceCost = expensesTable.select_sumService30d(auto.uid);
                    financeCost = expensesTable.select_sumFinance30d(auto.uid);
                    otherCost = expensesTable.select_sumOther30d(auto.uid);
                }
                else if (period90Days) {
                    petrolCost = expensesTable.select_sumPetrol90d(auto.uid);
                    washCost = expensesTable.select_sumWash90d(auto.uid);
                    tripCost = expensesTable.select_sumTrip90d(auto.uid);
                    serviceCost = expensesTable.select_sumService90d(auto.uid);
                    financeCost = expensesTable.select_sumFinance90d(auto.uid);
                    otherCost = expensesTable.select_sumOther90d(auto.uid);
                }
                else if (period1Year) {
                    petrolCost = expensesTable.select_sumPetrol1year(auto.uid);
                    washCost = expensesTable.select_sumWash1year(auto.uid);
                    tripCost = expensesTable.select_sumTrip1year(auto.uid);
                    serviceCost = expensesTable.select_sumService1year(auto.uid);
                    financeCost = expensesTable.select_sumFinance1year(auto.uid);
                    otherCost = expensesTable.select_sumOther1year(auto.uid);
                }

                else if (periodTotal) {
                    petrolCost = expensesTable.select_sumPetrol(auto.uid);
                    washCost = expensesTable.select_sumWash(auto.uid);
                    tripCost = expensesTable.select_sumTrip(auto.uid);
                    serviceCost = expensesTable.select_sumService(auto.uid);
                    financeCost = expensesTable.select_sumFinance(auto.uid);
                    otherCost = expensesTable.select_sumOther(auto.uid);
                }
                // The posted runnable reads the cost fields when it runs and passes them to
                // renderSquares as arguments.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderSquares(petrolCost, washCost, tripCost, serviceCost, financeCost, otherCost);
                    }
                });
            }
        });
    }

    // Tiles above 50% go to the first row, 10-50% to the second, the rest to the bottom rows.
    private void renderSquares(double petrolCost, double washCost, double tripCost,
                               double serviceCost, double financeCost, double otherCost) {
        double totalCost = (petrolCost + washCost + tripCost + serviceCost + financeCost + otherCost);

        int petrolPercent = (int) (petrolCost / totalCost * 100);
        int wPercent = (int) (washCost / totalCost * 100);
        int tPercent = (int) (tripCost / totalCost * 100);
        int sPercent = (int) (serviceCost / totalCost * 100);
        int fPercent = (int) (financeCost / totalCost * 100);
        int oPercent = (int) (otherCost / totalCost * 100);

        totalText.setText(MiscUtils.formatMoney(totalCost));
        // Second total: totalCost divided by auto.probegCur - auto.probegInit, followed by "/" and
        // the unit string from AppDatabase.getDistanceUnit.
        total2Text.setText(MiscUtils.formatMoney(totalCost / (auto.probegCur - auto.probegInit)) + "/" + AppDatabase.getDistanceUnit(auto));

        // Container sizes are only known after layout, so tile placement waits for a global layout
        // pass. Each render registers a new listener.
        ViewTreeObserver vto = squaresContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each render places its tiles once rather
                // than on every later layout pass.
                squaresContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                squares1Container.removeAllViews();
                // Top-row tiles are sized from the smaller side of squares1Container. Truncated
                // percents sum to at most 100, so at most one category can exceed 50%, and this
                // row holds at most one tile.
                int size1 = Math.min(squares1Container.getWidth(),
                        squares1Container.getHeight());
                if (petrolPercent > 50) {
                    addPetrolTile(squares1Container, size1, petrolCost, petrolPercent);
                }
                if (wPercent > 50) {
                    addWashTile(squares1Container, size1, washCost, wPercent);
                }
                if (tPercent > 50) {
                    addTripTile(squares1Container, size1, tripCost, tPercent);
                }
                if (sPercent > 50) {
                    addServiceTile(squares1Container, size1, serviceCost, sPercent);
                }
                if (fPercent > 50) {
                    addFinanceTile(squares1Container, size1, financeCost, fPercent);
                }
                if (oPercent > 50) {
                    addOtherTile(squares1Container, size1, otherCost, oPercent);
                }


                // If no category passed 50%, the 10-50% tiles go into squares1Container instead,
                // so the top row is not left empty; squares21Container then stays cleared.
                squares21Container.removeAllViews();
                ViewGroup squareContainer21 = squares21Container;
                if (squares1Container.getChildCount() == 0) {
                    squareContainer21 = squares1Container;
                }
                int size2 = Math.min(squareContainer21.getWidth(),
                        squareContainer21.getHeight());
                if (petrolPercent > 10 && petrolPercent <= 50) {
                    addPetrolTile(squareContainer21, size2, petrolCost, petrolPercent);
                }
                if (wPercent > 10 && wPercent <= 50) {
                    addWashTile(squareContainer21, size2, washCost, wPercent);
                }
                if (tPercent > 10 && tPercent <= 50) {
                    addTripTile(squareContainer21, size2, tripCost, tPercent);
                }
                if (sPercent > 10 && sPercent <= 50) {
                    addServiceTile(squareContainer21, size2, serviceCost, sPercent);
                }
                if (fPercent > 10 && fPercent <= 50) {
                    addFinanceTile(squareContainer21, size2, financeCost, fPercent);
                }
                if (oPercent > 10 && oPercent <= 50) {
                    addOtherTile(squareContainer21, size2, otherCost, oPercent);
                }

                // When the 10-50% tiles took the top row, they are resized to share its full width
                // equally. For example, with a width of 1000, three tiles and marginPx 10, each
                // tile is 1000 / 3 - 20 = 313 px square. With no children the loop does not run,
                // so the width-only value is never applied.
                if (squareContainer21 == squares1Container) {
                    int squareTilePercentMargin = squareContainer21.getChildCount() == 0 ? squaresContainer.getWidth() : (squaresContainer.getWidth() / squareContainer21.getChildCount() - marginPx * 2);
                    for (int i = 0; i < squareContainer21.getChildCount(); i++) {
                        View v = squareContainer21.getChildAt(i);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(squareTilePercentMargin, squareTilePercentMargin);
                        layoutParams.setMargins(marginPx, marginPx, marginPx, marginPx);
                        v.setLayoutParams(layoutParams);
                    }
                }

                squares22Container.removeAllViews();
                squares23Container.removeAllViews();

                ViewGroup squareContainer22 = squares22Container;
                ViewGroup squareContainer23 = squares23Container;
                int childCount = squares21Container.getChildCount();

                // Both bottom rows use sizes measured from squares22Container.
                int size3 = Math.min(squareContainer22.getWidth(),
                        squareContainer22.getHeight());

                // Counts the categories at 10% or less, including zero-value ones that the
                // add*Tile methods will not draw. With more than three, petrol, wash and trip go
                // in squares22Container and service, finance and other go in the visible
                // squares23Container. For example, if only petrol has a cost, the five empty
                // categories count here, so the split happens and both bottom rows stay empty.
                if ((petrolPercent > 10 ? 0 : 1) +
                        (wPercent > 10 ? 0 : 1) +
                        (tPercent > 10 ? 0 : 1) +
                        (sPercent > 10 ? 0 : 1) +
                        (fPercent > 10 ? 0 : 1) +
                        (oPercent > 10 ? 0 : 1) > 3) {
                    if (petrolPercent <= 10) {
                        addPetrolTile(squareContainer22, size3, petrolCost, petrolPercent);
                    }
                    if (wPercent <= 10) {
                        addWashTile(squareContainer22, size3, washCost, wPercent);
                    }
                    if (tPercent <= 10) {
                        addTripTile(squareContainer22, size3, tripCost, tPercent);
                    }
                    squareContainer23.setVisibility(View.VISIBLE);
                    if (sPercent <= 10) {
                        addServiceTile(squareContainer23, size3, serviceCost, sPercent);
                    }
                    if (fPercent <= 10) {
                        addFinanceTile(squareContainer23, size3, financeCost, fPercent);
                    }
                    if (oPercent <= 10) {
                        addOtherTile(squareContainer23, size3, otherCost, oPercent);
                    }
                } else {
                    // Three or fewer small categories fit in one row, so squares23Container is
                    // hidden and every small tile goes into squares22Container.
                    squareContainer23.setVisibility(View.GONE);
                    if (petrolPercent <= 10) {
                        addPetrolTile(squareContainer22, size3, petrolCost, petrolPercent);
                    }
                    if (wPercent <= 10) {
                        addWashTile(squareContainer22, size3, washCost, wPercent);
                    }
                    if (tPercent <= 10) {
                        addTripTile(squareContainer22, size3, tripCost, tPercent);
                    }
                    if (sPercent <= 10) {
                        addServiceTile(squareContainer22, size3, serviceCost, sPercent);
                    }
                    if (fPercent <= 10) {
                        addFinanceTile(squareContainer22, size3, financeCost, fPercent);
                    }
                    if (oPercent <= 10) {
                        addOtherTile(squareContainer22, size3, otherCost, oPercent);
                    }
                }
            }
        });
    }

    /**
     * Maps a share to a square side by band: 10% or less gives a quarter of totalSize, 11-50%
     * gives half, and above 50% gives three quarters, each minus 2 * marginPx. For example, with
     * totalSize 800 and marginPx 10, that is 180, 380 and 580.
     */
    int tileSize(int percentValue, int totalSize) {
        int xxlSize = totalSize - totalSize / 4;
        int xlSize = totalSize / 2;
        int xxlSize2 = totalSize / 4;

        if (percentValue <= 10) {
            return xxlSize2 - marginPx * 2;
        } else if (percentValue <= 50) {
            return xlSize - marginPx * 2;
        } else {
            return xxlSize - marginPx * 2;
        }
    }

    /** A tile's square of tileSize with the margins tileSize leaves room for. */
    private LinearLayout.LayoutParams tileParams(int percentValue, int parentSize) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tileSize(percentValue, parentSize), tileSize(percentValue, parentSize));
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        return params;
    }

    /**
     * Adds a petrol tile with its name, formatted cost and percent on three lines. Zero and
     * negative values are skipped, so an empty category never gets a tile. The tile is inflated
     * without attaching, given tileParams and the lime background, and then added; its "petrol"
     * tag is what onClick forwards to the graph screen.
     */
    private void addPetrolTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_petrol) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.lime_button_style);
        squareParent.addView(v);
        v.setTag("petrol");
        v.setOnClickListener(this);
    }

    /**
     * Same steps as addPetrolTile, with the finance label, the vinous background and the tag
     * "finance".
     */
    private void addFinanceTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_finance) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.vinous_button_style);
        squareParent.addView(v);
        v.setTag("finance");
        v.setOnClickListener(this);
    }

    /**
     * Same steps as addPetrolTile, with the wash label, the blue background and the tag "wash".
     */
    private void addWashTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_wash) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.blue_button_style);
        squareParent.addView(v);
        v.setTag("wash");
        v.setOnClickListener(this);
    }

    /**
     * Same steps as addPetrolTile, with the trip label, the pink background and the tag "trip".
     */
    private void addTripTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_trip) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.pink_button_style);
        squareParent.addView(v);
        v.setTag("trip");
        v.setOnClickListener(this);
    }

    /**
     * Same steps as addPetrolTile, with the service label, the orange background and the tag
     * "service".
     */
    private void addServiceTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_service) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.orange_button_style);
        squareParent.addView(v);
        v.setTag("service");
        v.setOnClickListener(this);
    }

    /**
     * Same steps as addPetrolTile, with the other label, the cyan background and the tag "other".
     */
    private void addOtherTile(ViewGroup squareParent, int parentSize, double value, int percentValue) {
        if (value <= 0) {
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.view_tile, squareParent, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(getString(R.string.cat_other) + "\n" + MiscUtils.formatMoney(value) + "\n" + percentValue + "%");
        v.setLayoutParams(tileParams(percentValue, parentSize));
        v.setBackgroundResource(R.drawable.cyan_button_style);
        squareParent.addView(v);
        v.setTag("other");
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        }
        else if (v.getId() == R.id.byMonth) {
            startActivity(new Intent(this, StatisticByMonthActivity.class));
        }
        else if (v.getId() == R.id.period_30Days) {
            // The selected period button gets black text and the oval background, and the other
            // three get white text and no background. The flags are set before loadStatistics runs
            // because its background task reads them.
            period30DaysButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            period30DaysButton.setBackgroundResource(R.drawable.bg_oval_selector);
            period90DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period90DaysButton.setBackground(null);
            period1YearButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period1YearButton.setBackground(null);
            periodTotalButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            periodTotalButton.setBackground(null);
            period30Days = true;
            period90Days = false;
            period1Year = false;
            periodTotal = false;
            loadStatistics();
        }
        else if (v.getId() == R.id.period_90Days) {
            period90DaysButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            period90DaysButton.setBackgroundResource(R.drawable.bg_oval_selector);
            period30DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period30DaysButton.setBackground(null);
            period1YearButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period1YearButton.setBackground(null);
            periodTotalButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            periodTotalButton.setBackground(null);
            period30Days = false;
            period90Days = true;
            period1Year = false;
            periodTotal = false;
            loadStatistics();
        }
        else if (v.getId() == R.id.period_1Year) {
            period1YearButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            period1YearButton.setBackgroundResource(R.drawable.bg_oval_selector);
            period30DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period30DaysButton.setBackground(null);
            period90DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period90DaysButton.setBackground(null);
            periodTotalButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            periodTotalButton.setBackground(null);
            period30Days = false;
            period90Days = false;
            period1Year = true;
            periodTotal = false;
            loadStatistics();
        }
        else if (v.getId() == R.id.period_total) {
            periodTotalButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            periodTotalButton.setBackgroundResource(R.drawable.bg_oval_selector);
            period30DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period30DaysButton.setBackground(null);
            period90DaysButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period90DaysButton.setBackground(null);
            period1YearButton.setTextColor(ContextCompat.getColor(this, R.color.white_text));
            period1YearButton.setBackground(null);
            period30Days = false;
            period90Days = false;
            period1Year = false;
            periodTotal = true;
            loadStatistics();
        }

        if (v.getTag() != null) {
            // The tile's tag ("petrol", "wash", "trip", "service", "finance" or "other") is passed
            // as EXTRA_TYPE to StatisticGraphActivity.
            startActivity(new Intent(this, StatisticGraphActivity.class).putExtra("EXTRA_TYPE", (String) v.getTag()));
        }
    }

}
