/*
 * Computes fuel statistics for the current car and shows them: consumption per 100 distance units,
 * cost per distance unit, a label of how many fuelings over how long, and per-calendar-month
 * breakdowns. onCreate loads the car and its petrol records on App.dbQueue. It then hands the
 * cursor to parseUsage on App.backgroundExecutor and posts the three result strings back to the
 * main thread. parseUsage first cuts the fill history into periods between full-tank fills and
 * spreads them over calendar months. When no such period exists, it falls back to mileage range
 * queries and groups raw records by month. Results are kept in static fields that each call
 * replaces and that onDestroy clears once the activity finishes.
 */
package com.evritro.ui.activity.statistics;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.activity.ActivityUtils;

import app.db.AppDatabase;
import app.db.ExpensesTable;
import app.db.PetrolStationDao;

import model.Auto;
import model.Currency;
import model.ExpenseRecord;
import model.PetrolStation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.util.MiscUtils;
import app.util.ViewUtils;

/**
 * The activity is its own click listener, so every view registered in bindViews is handled by the
 * single onClick dispatch on view id.
 */
public class StatisticPetrolActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView closeButton;

    /**
     * volumeView receives arr[1], the consumption figure, and priceView receives arr[2], the cost
     * per distance unit, both as rounded decimal strings.
     */
    private TextView volumeView;
    private TextView priceView;
    /**
     * Made visible only when parseUsage built no full-to-full period, so the figures come from the
     * fallback estimate; clicking it shows a hint toast.
     */
    private ImageView attentionIcon;

    /**
     * Receives arr[0], the fuelings-over-time label, which stays null when fewer than two records
     * exist or the fallback finds no usable mileage range.
     */
    private TextView petrolPerDaysView;

    /**
     * Each statistics row has a title TextView, an info icon that opens an explanation dialog, and
     * a container that opens the details screen. onCreate sets the title text with the current
     * units, and onClick forwards that text as the next screen's title.
     */
    private TextView fuelConsView;
    private ImageView petrol100kInfoIcon;
    private LinearLayout petrol100kContainer;

    private TextView totalConsView;
    private ImageView totalConsInfoIcon;
    private LinearLayout totalConsContainer;

    private TextView costPer1ProbegView;
    private ImageView costPer1ProbegInfoIcon;
    private LinearLayout costPer1ProbegContainer;

    private TextView costFor1LitreView;
    private ImageView costFor1LitreInfoIcon;
    private LinearLayout costFor1LitreContainer;

    /**
     * This row opens the fuelings screen. disableView greys out and disables its container,
     * children included, when no full-to-full period was found.
     */
    private ImageView fuelingStatInfoIcon;
    private LinearLayout fuelingStatContainer;

    /**
     * Unit captions under the two headline numbers: volume unit per 100 distance units, and
     * currency per distance unit.
     */
    private TextView volumeTextView;
    private TextView priceTextView;

    private TextView probegPerLitreView;
    private ImageView probegPerLitreInfoIcon;
    private LinearLayout probegPerLitreContainer;

    /**
     * Created in onCreate and queried on the App.dbQueue thread for the car's petrol records
     * ordered by mileage.
     */
    private ExpensesTable expensesTable;
    /**
     * Assigned on the App.dbQueue thread in onCreate; the posted runnables and onClick read it
     * afterwards for unit strings and the car id.
     */
    private Auto currentAuto;

    /**
     * Written by parseUsage on a background thread and read on the main thread after it returns.
     * Replaced wholesale by each call and nulled, on that thread, when the activity finishes.
     */
    public static ArrayList<PeriodStats> periodStats;
    /**
     * One entry per calendar month. With periods, it is built by spreading each period's totals
     * over the months it touches; without them, by grouping raw records by month. Reset to empty
     * at the start of every call, so a usageOnly call or a call with fewer than two records leaves
     * it empty.
     */
    public static ArrayList<MonthlyUsage> monthlyUsage;
    /**
     * Maps a station id to its brand, only for stations that appear in some period; starts empty
     * on each call and stays empty in the fallback path.
     */
    public static Map<Long, String> brandsById = new HashMap<>();

    /**
     * One interval from a full-tank fill to the next full fill. Its litres and cost include the
     * top-ups in between and the closing fill. Distance and days are measured between the two full
     * fills.
     */
    public static class PeriodStats {
        /**
         * Semicolon-terminated list of the station ids seen in the period, such as "5;7;", with
         * ids of 0 or less left out.
         */
        String stationIds;
        /**
         * Both dates are epoch milliseconds; startDate equals the previous period's endDate, so
         * consecutive periods touch without gaps.
         */
        long endDate;
        long startDate;
        /**
         * Mileage of the closing full fill minus that of the opening one; days is the whole number
         * of days between them, truncated.
         */
        long distance;
        long days;
        double litres;
        double total;
    }

    /**
     * Fuel totals for one calendar month. month holds the Calendar.MONTH value, so 0 is January.
     */
    public static class MonthlyUsage {
        public double total;
        public long distance;
        public double litres;
        public int fuelingCount;
        public int month;
        public int year;
        /**
         * The four private fields are used only in the fallback path. They hold the lowest and
         * highest mileage seen in the month, plus the litres and cost of the month's first fill,
         * which come off the totals when distance comes from the month's own range.
         */
        private long minProbeg;
        private long maxProbeg;
        private double amountSum;
        private double totalSum;
    }


    /**
     * A petrol record reduced to the numbers parseUsage needs, with nulls already turned into
     * defaults by the MiscUtils unbox calls; date is in epoch milliseconds.
     */
    public static class FuelingEntry {
        /**
         * 1 marks a full tank and 0 a top-up. The period loop treats any non-zero value as a full
         * fill, while the search for the opening fill needs exactly 1.
         */
        public long fulltank;
        public long probeg;
        public long stationId;
        public double total;
        public double amount;
        public long date;
    }







    /**
     * Turns a cursor of petrol records into three strings: arr[0] the fuelings-over-time label,
     * arr[1] consumption per 100 distance units, arr[2] cost per distance unit. It also refills
     * periodStats, monthlyUsage and brandsById. The cursor is read from its first row in the order
     * given; the caller passes records ordered by mileage, and distances are differences between
     * full fills in that order. With usageOnly true, it returns right after the two averages,
     * leaving arr[0] null. The cursor is closed here.
     */
    public static String[] parseUsage(Auto auto, Cursor cursor, boolean usageOnly) {
        ArrayList<FuelingEntry> fuelings = new ArrayList<>();
        String[] arr = new String[3];
        // Reset before reading so results from an earlier call never mix in; onCreate inspects
        // periodStats right after this method returns.
        periodStats = new ArrayList<>();
        monthlyUsage = new ArrayList<>();
        brandsById = new HashMap<>();
        String stations = "";

        Log.i("StatisticPetrol", "number of items = " + cursor.getCount());
        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and the
        // method returns three nulls.
        cursor.moveToFirst();
        int fuelingCount = 0;

        // minDate and maxDate span the priced records and feed the label's day count. 0 means
        // unset, which is why each test below also accepts a 0.
        long minDate = 0, maxDate = 0;
        // oldDate carries the last parsed date forward to later records that have no date of their
        // own.
        long oldDate = 0;

        while (!cursor.isAfterLast()) {
            ExpenseRecord item = new ExpenseRecord();
            item.id = cursor.getLong(cursor
                    .getColumnIndex("id"));
            item.price = cursor.getDouble(cursor
                    .getColumnIndex("price"));
            item.fulltank = cursor.getInt(cursor
                    .getColumnIndex("fulltank"));
            item.probeg = cursor.getInt(cursor
                    .getColumnIndex("probeg"));
            item.stationId = cursor.getLong(cursor
                    .getColumnIndex("station_id"));
            item.total = cursor.getDouble(cursor
                    .getColumnIndex("total"));
            item.amount = cursor.getDouble(cursor
                    .getColumnIndex("amount"));
            item.type = cursor.getString(cursor
                    .getColumnIndex("type"));
            item.date = cursor.getString(cursor
                    .getColumnIndex("date"));

            // fix potential data problems
            double price = MiscUtils.unboxDouble(item.price);
            int fulltank = MiscUtils.unboxInt(item.fulltank);
            int probeg = MiscUtils.unboxInt(item.probeg);
            long stationId = MiscUtils.unboxLong(item.stationId);
            double total = MiscUtils.unboxDouble(item.total);
            double amount = MiscUtils.unboxDouble(item.amount);

            FuelingEntry fuelingEntry = new FuelingEntry();
            fuelingEntry.fulltank = fulltank;
            fuelingEntry.probeg = probeg;
            fuelingEntry.stationId = stationId;
            fuelingEntry.total = total;
            fuelingEntry.amount = amount;
            // If parsing throws, the assignment to fuelingEntry.date is skipped, so this entry's
            // date stays 0 while oldDate keeps the previous value.
            try {
                // без даты берётся дата предыдущей записи
                if (item.date != null) {
                    oldDate = MiscUtils.dateTimeFormat.parse(item.date).getTime();
                }
                fuelingEntry.date = oldDate;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Every row is kept, priced or not; only the priced ones count toward the label below.
            fuelings.add(fuelingEntry);

            // Only records with a positive price count as fuelings for the label and widen its
            // date range.
            if (price > 0) {
                fuelingCount++;

                if (oldDate < minDate || minDate == 0) minDate = oldDate;
                if (oldDate > maxDate || maxDate == 0) maxDate = oldDate;
            }
            cursor.moveToNext();
        }
        // The cursor is closed here, so the caller must not read it after this call.
        cursor.close();

        // At least two records are needed to form a period; with fewer, all three strings stay
        // null and the month lists stay empty.
        if (fuelings.size() >= 2) {
            int first = 0;
            long startProbeg = 0;
            Long startDate = null;
            // Finds the first full-tank fill with a known mileage. Earlier records are skipped
            // because no distance can be measured from them.
            for (int i = 0; i < fuelings.size(); i++) {
                Log.i("StatisticPetrol", "first i = " + i
                        + "; amount = " + fuelings.get(i).amount
                        + " fulltank = " + fuelings.get(i).fulltank
                        + "; probeg = " + fuelings.get(i).probeg);
                if (fuelings.get(i).fulltank == 1
                        && fuelings.get(i).probeg > 0) {
                    first = i;
                    startProbeg = fuelings.get(i).probeg;
                    startDate = fuelings.get(i).date;
                    break;
                }
            }

            // startDate stays null when no full fill with mileage exists. In that case no period
            // is built and the fallback branch below runs.
            if (startProbeg > 0 && startDate != null) {
                int row = first;
                int topUps = 0;
                // Litres and cost count the fills after the opening full tank, as after each
                // later full fill.
                double periodLitres = 0, periodTotal = 0;
                // The opening fill's station belongs to the first period.
                if (fuelings.get(row).stationId > 0) stations = fuelings.get(row).stationId + ";";
                row++;
                while (row < fuelings.size()) {
                    Log.i("StatisticPetrol", "second i = " + row
                            + "; amount = " + fuelings.get(row).amount
                            + " fulltank = " + fuelings.get(row).fulltank
                            + "; probeg = " + fuelings.get(row).probeg);
                    // A top-up adds its litres and cost to the running period. Its station id is
                    // appended only when that id's text is not already found in the list.
                    if (fuelings.get(row).fulltank == 0) {
                        periodLitres += fuelings.get(row).amount;
                        periodTotal += fuelings.get(row).total;
                        if(fuelings.get(row).stationId > 0 && !stations.contains(String.valueOf(fuelings.get(row).stationId))) stations += fuelings.get(row).stationId+";";
                        topUps++;
                        Log.i("StatisticPetrol", "i = "+row+"; doliv = "+topUps);
                    } else {
                        // A full fill closes the period: its cost and litres are added, and it
                        // becomes the opening fill of the next period. Example: opening at 10,000
                        // with 30 litres of top-ups, closing at 10,500 with 10 litres gives
                        // distance 500 and litres 40.
                        periodTotal += fuelings.get(row).total;

                        long distance = fuelings.get(row).probeg - startProbeg;
                        // Integer division truncates, so a gap of 47 hours counts as 1 day.
                        long days = (fuelings.get(row).date - startDate) / 1000 / 60 / 60 / 24;
                        Log.i("StatisticPetrol", "i = "+row+"; days = "+days);
                        PeriodStats period = new PeriodStats();
                        period.stationIds = stations;
                        period.endDate = fuelings.get(row).date;
                        period.startDate = startDate;
                        period.distance = distance;
                        period.days = days;
                        period.litres = periodLitres + fuelings.get(row).amount;
                        period.total = periodTotal;
                        periodStats.add(period);
                        startProbeg = fuelings.get(row).probeg;
                        startDate = fuelings.get(row).date;
                        // The next period's station list starts with the closing fill's station.
                        stations = "";
                        if(fuelings.get(row).stationId > 0) stations += fuelings.get(row).stationId + ";";
                        periodLitres = 0;
                        periodTotal = 0;
                    }
                    row++;
                }
            }

            Log.e("StatisticPetrol", "usageArray = " + periodStats.toString());
            // Averages are totals over the summed distance, not the mean of per-period averages.
            // Example: 40 litres over 500 and 35 over 500 give 75 * 100 / 1000 = 7.5; costs 120
            // and 80 give 200 / 1000 = 0.2.
            if (periodStats.size() > 0) {
                double litresSum = 0;
                double totalSum = 0;
                long distanceSum = 0;
                for (int j = 0; j < periodStats.size(); j++) {
                    litresSum += periodStats.get(j).litres;
                    totalSum += periodStats.get(j).total;
                    distanceSum += periodStats.get(j).distance;
                }
                String average = String.valueOf(MiscUtils.round((litresSum * 100d) / distanceSum, 1));
                String costPer1Probeg = String.valueOf(MiscUtils.round(totalSum / distanceSum, 2));

                arr[1] = average;
                arr[2] = costPer1Probeg;

                // usageOnly callers need only the two averages, so the label, station lookup and
                // month split are skipped.
                if (usageOnly) return arr;

                // Span in whole days between the earliest and latest priced records.
                long usageDays = Math.abs((maxDate - minDate) / 1000 / 60 / 60 / 24);
                String label = "";
                // The span unit is days below 90, weeks below 180 and months above that, each by
                // integer division. Example: 100 days gives 100 / 7 = 14 weeks, and 200 days gives
                // 200 / 30 = 6 months. The format takes the fueling count, its plural word, the
                // span and its plural word.
                if (usageDays < 90) {
                    label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                            fuelingCount, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), fuelingCount),
                            usageDays, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_day), usageDays));
                } else if (usageDays < 180) {
                    label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                            fuelingCount, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), fuelingCount),
                            usageDays / 7, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_week), usageDays / 7));
                } else {
                    label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                            fuelingCount, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), fuelingCount),
                            usageDays / 30, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_month), usageDays / 30));
                }

                arr[0] = label;

                // Builds a WHERE clause from the unique positive station ids of all periods; ids 5
                // and 7 give "WHERE id=5 OR id=7 OR id=".
                ArrayList<String> usedIds = new ArrayList<>();
                String stationQuery = "WHERE id=";
                for (int i = 0; i < periodStats.size(); i++) {
                    String[] ids = periodStats.get(i).stationIds.split(";");
                    for (int j = 0; j < ids.length; j++) {
                        if (!usedIds.contains(ids[j]) && !ids[j].equals("") && MiscUtils.parseInt(ids[j]) > 0) {
                            usedIds.add(ids[j]);
                            stationQuery += ids[j] + " OR id=";
                        }
                    }
                }
                // "WHERE id=" alone is 9 characters, so a length above 10 means at least one id
                // was added. The substring drops the trailing 7-character " OR id=".
                if (stationQuery.length() > 10) {
                    String sql = String.format("SELECT * FROM petrol_stations "
                            + stationQuery.substring(0, stationQuery.length() - 7));
                    PetrolStationDao stationsTable = new PetrolStationDao();
                    Cursor stationCursor = stationsTable.selectRaw(sql);
                    Map<Long, String> petrolStationNames = new HashMap<>();
                    Map<Long, String> petrolBrandNames = new HashMap<>();
                    // Fills brandsById with each returned station's brand, keyed by station id.
                    brandsById.clear();
                    stationCursor.moveToFirst();
                    while (!stationCursor.isAfterLast()) {
                        Log.e("StatisticPetrol", "usage, 3");
                        PetrolStation petrolStation = new PetrolStation();
                        petrolStation.id = stationCursor.getLong(stationCursor
                                .getColumnIndex("id"));
                        petrolStation.brand = stationCursor.getString(stationCursor
                                .getColumnIndex("brand"));
                        petrolStation.brandName = stationCursor.getString(stationCursor
                                .getColumnIndex("brand_name"));
                        petrolStation.name = stationCursor.getString(stationCursor
                                .getColumnIndex("name"));

                        long stationId = MiscUtils.unboxLong(petrolStation.id);
                        brandsById.put(stationId, petrolStation.brand);
                        petrolBrandNames.put(stationId, petrolStation.brandName);
                        petrolStationNames.put(stationId, petrolStation.name);

                        stationCursor.moveToNext();
                    }
                    stationCursor.close();
                }

                // Разбиение на календарные месяцы
                Calendar periodEnd = Calendar.getInstance();
                Calendar periodStart = Calendar.getInstance();
                // The three sums now hold totals for the month in which the current period starts.
                // Periods are contiguous, so they stay within one month until a period crosses
                // into the next. distanceSum is a long, so each compound addition to it truncates
                // its share to a whole number.
                litresSum = totalSum = distanceSum = 0;
                Log.e("StatisticPetrol", "usage, i = 0; usageArray.size() = " + periodStats.size());
                // i is declared outside the loop so that afterwards it can step back to the last
                // period.
                int i = 0;
                for (i = 0; i < periodStats.size(); i++) {
                    periodStart.setTimeInMillis(periodStats.get(i).startDate);
                    periodEnd.setTimeInMillis(periodStats.get(i).endDate);
                    Log.e("StatisticPetrol", "usage, calStart.get(Calendar.MONTH) = "
                            + periodStart.get(Calendar.MONTH)
                            + "; calEnd.get(Calendar.MONTH) = "
                            + periodEnd.get(Calendar.MONTH));
                    // A period within one month and year adds wholly to the running sums in the
                    // else branch; otherwise it is split over every month it touches.
                    if (periodStart.get(Calendar.MONTH) != periodEnd.get(Calendar.MONTH)
                            || periodStart.get(Calendar.YEAR) != periodEnd.get(Calendar.YEAR)) {
                        // Месяц меняется
                        Calendar nextMonth = Calendar.getInstance();
                        nextMonth.setTimeInMillis(periodStats.get(i).startDate);
                        // Only the day of month is reset and the month moved on. Hour and minute
                        // stay those of the start record, so the cut falls on the 1st at that time.
                        nextMonth.set(Calendar.DATE, 1); // первое число месяца
                        nextMonth.add(Calendar.MONTH, 1);

                        // A period whose start and end fall in different months is split by day
                        // share. daysHere is the part before the 1st of the next month. Example:
                        // start on the 25th, end on the 5th of the next month: days = 11, with 4
                        // days from the 1st to the end, so daysHere = 7. Then 7/11 of cost, litres
                        // and distance go to the start month.
                        long days = Math.round((periodStats.get(i).endDate - periodStats.get(i).startDate) / 1000d / 60 / 60 / 24);
                        long daysHere = Math.round(days - (periodStats.get(i).endDate - nextMonth.getTimeInMillis()) / 1000d / 60 / 60 / 24);
                        Log.e("StatisticPetrol", "usage; month=" + periodStart.get(Calendar.MONTH) + " year=" + periodStart.get(Calendar.YEAR) + " daysToEnd=" + daysHere + " days=" + usageDays + " daysAll=" + days);
                        // Placed after daysHere is computed, so it only keeps the divisions below
                        // defined for a sub-day period that still crosses into a new month.
                        if (days == 0) days = 1;
                        Log.i("StatisticPetrol", "usage, daysAll = " + days);

                        // Completes the start month with its share and emits it, with the month's
                        // fueling count taken from a separate query.
                        totalSum += periodStats.get(i).total * daysHere / days;
                        litresSum += periodStats.get(i).litres * daysHere / days;
                        distanceSum += (double) periodStats.get(i).distance * daysHere / days;

                        Log.i("StatisticPetrol", "usage; total=" + String.valueOf(totalSum) + " litres=" + String.valueOf(litresSum) + " dist=" + String.valueOf(distanceSum));

                        MonthlyUsage usage = new MonthlyUsage();
                        usage.total = totalSum;
                        usage.distance = distanceSum;
                        usage.litres = litresSum;
                        // countFuelings issues one query per emitted month.
                        usage.fuelingCount = countFuelings(auto,
                                periodStart.get(Calendar.YEAR), periodStart.get(Calendar.MONTH));
                        usage.month = periodStart.get(Calendar.MONTH);
                        usage.year = periodStart.get(Calendar.YEAR);

                        monthlyUsage.add(usage);

                        // Each whole month between the start and the end month gets its own share.
                        for (; nextMonth.get(Calendar.MONTH) != periodEnd.get(Calendar.MONTH)
                                || nextMonth.get(Calendar.YEAR) != periodEnd.get(Calendar.YEAR); nextMonth.add(Calendar.MONTH, 1)) {
                            // Each middle month takes its full length in days. These are long
                            // multiplications and divisions, so distance is truncated. Because
                            // daysHere grows by each month, days - daysHere is afterwards the
                            // share from the 1st of the end month. Example: days 39, daysHere 7,
                            // one middle month of 28 days leaves 4.
                            long daysMonth = nextMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                            usage = new MonthlyUsage();
                            usage.total = periodStats.get(i).total * daysMonth / days;
                            usage.distance = periodStats.get(i).distance * daysMonth / days;
                            usage.litres = periodStats.get(i).litres * daysMonth / days;
                            usage.fuelingCount = countFuelings(auto,
                                    nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH));
                            usage.month = nextMonth.get(Calendar.MONTH);
                            usage.year = nextMonth.get(Calendar.YEAR);
                            monthlyUsage.add(usage);
                            daysHere += daysMonth;
                        }

                        // The share from the 1st of the end month seeds the accumulators rather than
                        // being added to them, since their old contents were just emitted above.
                        distanceSum = (int) periodStats.get(i).distance * (days - daysHere) / days;
                        totalSum = periodStats.get(i).total * (days - daysHere) / days; // остаток за следующий мес
                        litresSum = periodStats.get(i).litres * (days - daysHere) / days;

                        Log.e("StatisticPetrol", "usage; usageArray[" + i + "][total]" + periodStats.get(i).total + " [amount]" + periodStats.get(i).litres + " [dist]" + periodStats.get(i).distance);
                    } else {
                        // The whole period stays in one month and adds to that month's sums, which
                        // are emitted when a later period crosses out of the month or after the
                        // loop.
                        distanceSum += periodStats.get(i).distance;
                        totalSum += periodStats.get(i).total;
                        litresSum += periodStats.get(i).litres;
                    }
                }
                // After the loop, i equals the list size, so this steps back to the last period.
                // The sums left over belong to its end month, which closes the list.
                i--;
                periodStart.setTimeInMillis(periodStats.get(i).startDate);
                periodEnd.setTimeInMillis(periodStats.get(i).endDate);
                MonthlyUsage usage = new MonthlyUsage();
                usage.total = totalSum;
                usage.distance = distanceSum;
                usage.litres = litresSum;
                usage.fuelingCount = countFuelings(auto,
                        periodEnd.get(Calendar.YEAR), periodEnd.get(Calendar.MONTH));
                usage.month = periodEnd.get(Calendar.MONTH);
                usage.year = periodEnd.get(Calendar.YEAR);
                monthlyUsage.add(usage);

            } else {

                // Fallback when no full-to-full period exists: consumption and cost come from the
                // mileage range between a starting fill and the fills above it.
                ExpensesTable expensesTable = new ExpensesTable();

                // Only the last row's values are kept: column 0 is mileage and column 1 a date. A
                // failed date parse leaves dateStart at 0.
                Cursor fillCursor = expensesTable.selectFirstPetrolFill(auto.uid);
                fillCursor.moveToFirst();
                int minProbeg = 0;
                long dateStart = 0;
                while (!fillCursor.isAfterLast()) {
                    minProbeg = Integer.valueOf(fillCursor.getString(0));
                    try {
                        dateStart = MiscUtils.dateTimeFormat.parse(
                                fillCursor.getString(1)).getTime();
                    } catch (Exception ex) {
                    }
                    fillCursor.moveToNext();
                }
                fillCursor.close();

                // Aggregates the fills above the starting mileage; the loop again keeps the last
                // row's values.
                fillCursor = expensesTable.selectPetrolFillsAbove(minProbeg, auto.uid);
                fillCursor.moveToFirst();
                int numberOfFuelings = 0;
                int maxProbeg = 0;
                long dateEnd = 0;
                float totalSum = 0;
                float amountSum = 0;
                while (!fillCursor.isAfterLast()) {
                    // Columns are 0 number of fuelings, 1 highest mileage, 2 its date, 3 total
                    // cost, 4 amount (litres) sum.
                    numberOfFuelings = MiscUtils.parseInt(fillCursor.getString(0));
                    maxProbeg = MiscUtils.parseInt(fillCursor.getString(1));
                    try {
                        dateEnd = MiscUtils.dateTimeFormat.parse(
                                fillCursor.getString(2)).getTime();
                    } catch (Exception ex) {
                    }
                    totalSum = MiscUtils.parseFloat(fillCursor.getString(3));
                    amountSum = MiscUtils.parseFloat(fillCursor.getString(4));
                    fillCursor.moveToNext();
                }
                fillCursor.close();
                String costPer1Probeg = "";
                // All five conditions must hold, so a car with no mileage range leaves arr[0] null
                // and arr[2] empty.
                if (numberOfFuelings > 0 && totalSum > 0 && maxProbeg > 0
                        && minProbeg > 0 && maxProbeg > minProbeg) {
                    // Cost per distance unit rounded to 2 decimals, e.g. 120 over 1500 gives
                    // 0.08; this goes into arr[2]. The amount (litres) sum times 100 over the
                    // range, to 1 decimal, goes into arr[1].
                    costPer1Probeg = String.valueOf(MiscUtils.round(totalSum / (maxProbeg - minProbeg), 2));
                    // Span in whole days from the starting fill to the highest-mileage fill;
                    // Math.abs keeps it positive if the dates run the other way.
                    long usageDays = Math.abs((dateEnd - dateStart) / 1000 / 60 / 60 / 24);
                    String label = "";
                    if (usageDays < 90) {
                        // The shown count is numberOfFuelings + 1: the starting fill plus the
                        // fills the second query counted.
                        label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                                numberOfFuelings + 1, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), numberOfFuelings + 1),
                                usageDays, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_day), usageDays));
                    } else if (usageDays < 180) {
                        label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                                numberOfFuelings + 1, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), numberOfFuelings + 1),
                                usageDays / 7, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_week), usageDays / 7));
                    } else {
                        label = String.format(App.getInstance().getString(R.string.petrolUsageVCtrl_parPerPar),
                                numberOfFuelings + 1, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_fueling), numberOfFuelings + 1),
                                usageDays / 30, MiscUtils.pluralize(App.getInstance().getString(R.string.petrolUsageVCtrl_month), usageDays / 30));
                    }

                    arr[0] = label;
                }
                String average = "";
                // Litres times 100 over the mileage range; 90 litres over a range of 1500 gives
                // 9000 / 1500 = 6.
                if (numberOfFuelings > 0 && amountSum > 0 && maxProbeg > 0
                        && minProbeg > 0 && maxProbeg > minProbeg) {
                    average = String.valueOf(MiscUtils.round((amountSum * 100) / (maxProbeg - minProbeg), 1));
                }

                arr[1] = average;
                arr[2] = costPer1Probeg;

                // On this early return, monthlyUsage stays the empty list set at the start.
                if (usageOnly) return arr;

                // Two month lists are built in one pass: mileageMonths from records with mileage,
                // fuelMonths from records with an amount. They are then merged by year and month.
                ArrayList<MonthlyUsage> mileageMonths = new ArrayList<>();
                ArrayList<MonthlyUsage> fuelMonths = new ArrayList<>();

                // Each pair holds the index of the last entry in a list and the month that entry
                // holds. 99 is no Calendar month, so the first qualifying record always opens an
                // entry.
                int mileageIndex = -1, fuelIndex = -1;
                int mileageMonth = 99, fuelMonth = 99;
                // A new entry opens whenever the month differs from the previous qualifying
                // record's, so records of one month merge only when they are adjacent in this
                // cursor's order.
                fillCursor = expensesTable.selectAllWithMileage(auto.uid);
                Log.i("StatisticPetrol", "Cursor SelectAllPetrolOrderDate, count = "
                        + fillCursor.getCount());
                fillCursor.moveToFirst();

                while (!fillCursor.isAfterLast()) {
                    ExpenseRecord item = new ExpenseRecord();
                    item.id = fillCursor.getLong(fillCursor
                            .getColumnIndex("id"));
                    item.price = fillCursor.getDouble(fillCursor
                            .getColumnIndex("price"));
                    item.fulltank = fillCursor.getInt(fillCursor
                            .getColumnIndex("fulltank"));
                    item.probeg = fillCursor.getInt(fillCursor
                            .getColumnIndex("probeg"));
                    item.stationId = fillCursor.getLong(fillCursor
                            .getColumnIndex("station_id"));
                    item.total = fillCursor.getDouble(fillCursor
                            .getColumnIndex("total"));
                    item.amount = fillCursor.getDouble(fillCursor
                            .getColumnIndex("amount"));
                    item.type = fillCursor.getString(fillCursor
                            .getColumnIndex("type"));
                    item.date = fillCursor.getString(fillCursor
                            .getColumnIndex("date"));

                    // fix potential data problems
                    int fulltank = MiscUtils.unboxInt(item.fulltank);
                    int probeg = MiscUtils.unboxInt(item.probeg);
                    String date = item.date;
                    double price = MiscUtils.unboxDouble(item.price);
                    double total = MiscUtils.unboxDouble(item.total);
                    double amount = MiscUtils.unboxDouble(item.amount);

                    // Without a date, or on a parse failure, the calendar keeps the current time,
                    // so the record lands in the current month.
                    Calendar calendar = Calendar.getInstance();
                    if (date != null) {
                        try {
                            calendar.setTimeInMillis(MiscUtils.dateTimeFormat.parse(date).getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);

                    if (probeg > 0) {
                        // Only the month number is compared; the year is recorded only when an
                        // entry is created.
                        if (mileageMonth != month) {
                            MonthlyUsage monthUsage = new MonthlyUsage();
                            monthUsage.month = month;
                            monthUsage.year = year;
                            monthUsage.minProbeg = probeg;
                            monthUsage.maxProbeg = probeg;

                            mileageMonths.add(monthUsage);

                            mileageIndex++;
                            mileageMonth = month;
                        } else {
                            if (mileageMonths.get(mileageIndex).minProbeg > probeg) {
                                MonthlyUsage monthUsage = mileageMonths
                                        .get(mileageIndex);
                                monthUsage.minProbeg = probeg;
                                mileageMonths.set(mileageIndex, monthUsage);
                            }
                            if (mileageMonths.get(mileageIndex).maxProbeg < probeg) {
                                MonthlyUsage monthUsage = mileageMonths
                                        .get(mileageIndex);
                                monthUsage.maxProbeg = probeg;
                                mileageMonths.set(mileageIndex, monthUsage);
                            }
                        }
                    }
                    // The first fill of a month also stores its cost and litres in totalSum and
                    // amountSum, which later fills of that month leave unchanged.
                    if (amount > 0) {
                        if (fuelMonth != month) {
                            MonthlyUsage monthUsage = new MonthlyUsage();
                            monthUsage.month = month;
                            monthUsage.year = year;
                            monthUsage.total = total;
                            monthUsage.totalSum = total;
                            monthUsage.litres = amount;
                            monthUsage.amountSum = amount;
                            monthUsage.fuelingCount = 1;

                            fuelMonths.add(monthUsage);

                            fuelIndex++;
                            fuelMonth = month;
                        } else {
                            MonthlyUsage monthUsage = fuelMonths
                                    .get(fuelIndex);
                            monthUsage.total = fuelMonths.get(fuelIndex).total + total;
                            monthUsage.litres = fuelMonths.get(fuelIndex).litres + amount;
                            monthUsage.fuelingCount = fuelMonths.get(fuelIndex).fuelingCount + 1;
                            fuelMonths.set(fuelIndex, monthUsage);
                        }
                    }

                    fillCursor.moveToNext();
                }
                fillCursor.close();

                // Объединение пробегов и заправок по месяцам
                for (int i = 0; i < mileageMonths.size(); i++) {
                    // Each mileage month takes the figures of the first fuel month with the same
                    // year and month; a month without a match keeps fuelingCount 0.
                    for (int j = 0; j < fuelMonths.size(); j++) {
                        if (mileageMonths.get(i).year == fuelMonths.get(j).year
                                && mileageMonths.get(i).month == fuelMonths.get(j).month) {
                            MonthlyUsage monthUsage = mileageMonths.get(i);
                            monthUsage.total = fuelMonths.get(j).total;
                            monthUsage.litres = fuelMonths.get(j).litres;
                            monthUsage.amountSum = fuelMonths.get(j).amountSum;
                            monthUsage.totalSum = fuelMonths.get(j).totalSum;
                            monthUsage.fuelingCount = fuelMonths.get(j).fuelingCount;
                            mileageMonths.set(i, monthUsage);
                            break;
                        }
                    }
                }

                // удаляем записи, где нет в даннном месяце заправок (только по пробегу)
                for (int i = 0; i < mileageMonths.size(); i++) {
                    // After a removal, i-- re-checks the element that has shifted into this index.
                    if (mileageMonths.get(i).fuelingCount == 0) {
                        mileageMonths.remove(i);
                        i--;
                    }
                }

                // Заносим пробеги за месяц
                for (int i = mileageMonths.size() - 1; i >= 0; i--) {
                    // Walking backwards is safe here because this loop reads each previous month's
                    // maxProbeg and writes only distance, litres and total.
                    MonthlyUsage monthUsage = mileageMonths.get(i);
                    // With a previous month on record, distance is the growth of the highest
                    // mileage, so 10,000 then 11,200 gives 1,200, and all of the month's fills
                    // count. The else branch falls back to the month's own range.
                    if (i > 0 && mileageMonths.get(i - 1).maxProbeg > 0
                            && monthUsage.maxProbeg > mileageMonths.get(i - 1).maxProbeg) {
                        monthUsage.distance = monthUsage.maxProbeg - mileageMonths.get(i - 1).maxProbeg;
                    } else if (monthUsage.minProbeg > 0 && monthUsage.maxProbeg > monthUsage.minProbeg) {
                        // если нет предыдущей заправки, то берем минимальный как пробег за месяц
                        monthUsage.distance = monthUsage.maxProbeg - monthUsage.minProbeg;
                        monthUsage.litres -= monthUsage.amountSum; // вычитаем объём первой заправки месяца
                        monthUsage.total -= monthUsage.totalSum; // вычитаем стоимость первой заправки месяца
                    }
                    mileageMonths.set(i, monthUsage);
                }

                // In the fallback path, the month list is these mileage-based entries, in the
                // cursor's order.
                monthlyUsage = mileageMonths;

            }
        }
        return arr;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViews needs this layout inflated first, since it looks every view up by id.
        super.setContentView(R.layout.activity_statistic_petrol);
        bindViews();

        // работа с БД выполняется в фоновых потоках
        expensesTable = new ExpensesTable();
        // The car and cursor are loaded on App.dbQueue, parsing moves to App.backgroundExecutor,
        // and view updates are posted to App.mainHandler because Android views may only be changed
        // on the main thread.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                currentAuto = AppDatabase.getInstance().getCurrentAuto();
                Cursor cursor = expensesTable.selectAllPetrolOrderProbeg(currentAuto.uid);
                App.backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // parseUsage closes the cursor, so it is not used again after this call.
                        String[] strings = parseUsage(currentAuto, cursor, false);
                        String avgVolume = strings[1];
                        String costPer1Distance = strings[2];
                        String usageApproxLabel = strings[0];
                        // Captured into a local before posting, so the main-thread runnable does
                        // not read the static list itself.
                        boolean hasPeriods = periodStats.size() > 0;
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                volumeView.setText(avgVolume);
                                priceView.setText(costPer1Distance);
                                petrolPerDaysView.setText(usageApproxLabel);

                                // No period means the figures came from the fallback estimate: the
                                // attention icon appears and the fuelings row is greyed out and
                                // disabled.
                                if (hasPeriods) {
                                    attentionIcon.setVisibility(View.GONE);
                                } else {
                                    attentionIcon.setVisibility(View.VISIBLE);
                                    disableView(fuelingStatContainer);
                                }
                            }
                        });
                    }
                });
                // Unit captions do not depend on the parse, so they are posted separately as soon
                // as the car is known.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String distUnit = AppDatabase.getDistanceUnit(currentAuto);
                        final String volUnit = AppDatabase.getVolumeUnit(currentAuto);
                        fuelConsView.setText(String.format(StatisticPetrolActivity.this.getString(R.string.petrolUsageVCtrl_fuelConsPer100), distUnit));
                        costPer1ProbegView.setText(String.format(StatisticPetrolActivity.this.getString(R.string.petrolUsageVCtrl_costPer1Probeg), distUnit));
                        probegPerLitreView.setText(String.format(StatisticPetrolActivity.this.getString(R.string.petrolUsageVCtrl_probegPerLitre), volUnit));
                        volumeTextView.setText(volUnit + " / 100" + distUnit);
                        Currency currency = AppDatabase.getInstance().getCurrentCurrency();
                        // Without a current currency, the price caption is left empty.
                        priceTextView.setText(currency == null ? "" : currency.disp + " / " + distUnit);
                        costFor1LitreView.setText(String.format(StatisticPetrolActivity.this.getString(R.string.petrolUsageVCtrl_costFor1Litre), volUnit));
                    }
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("StatisticPetrol", "OnDestroy");
        // The static results survive a recreation such as rotation and are cleared only when the
        // activity finishes, on the background executor, behind any parse already queued there.
        if (isFinishing()) {
            App.backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    periodStats = null;
                    monthlyUsage = null;
                    brandsById = null;
                }
            });
        }
    }

    /**
     * Counts the car's petrol records with sync other than 2 whose date text lies strictly between
     * the 1st at 00:00:00 and the 31st at 23:59:59 of the month. monthNumber is a Calendar month,
     * so it is shifted by one and zero-padded: 0 becomes "01". Dates are compared as strings. A
     * null cursor gives 0.
     */
    private static int countFuelings(Auto auto, int yearNumber, int monthNumber) {
        String sql = String.format("SELECT id FROM expenses WHERE type='petrol' "
                + "AND sync<>2 "
                + "AND date > '"
                + yearNumber + "-"
                + String.format("%02d", (monthNumber + 1)) + "-01 00:00:00' "
                + "AND date<'"
                + yearNumber + "-"
                + String.format("%02d", (monthNumber + 1)) + "-31 23:59:59' "
                + "AND auto_id = '" + auto.uid + "';");

        ExpensesTable eTable = new ExpensesTable();
        Cursor cursor = eTable.runRawQuery(sql);
        int res = 0;
        if (cursor != null) {
            res = cursor.getCount();
            cursor.close();
        }

        return res;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.attention_imageView) {
            ViewUtils.showToastById(App.getInstance(), R.string.petrol_usageApproxHint);
        } else if (v.getId() == R.id.petrol_100km_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    String.format(getString(R.string.petrolUsageVCtrl_fuelConsPer100), AppDatabase.getDistanceUnit(currentAuto)),
                    getString(R.string.petrolUsageVCtrl_fuelConsPer100Tip));
        } else if (v.getId() == R.id.petrol_100km_item_container) {
            startActivity(new Intent(this, StatisticPetrolDetailsActivity.class).putExtra("EXTRA_TITLE", fuelConsView.getText()).putExtra("EXTRA_SCREEN_TYPE", 0));
        } else if (v.getId() == R.id.totalCons_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    getString(R.string.petrolUsageVCtrl_totalCons),
                    getString(R.string.petrolUsageVCtrl_totalConsTip));
        } else if (v.getId() == R.id.totalCons_item_container) {
            startActivity(new Intent(this, StatisticPetrolDetailsActivity.class).putExtra("EXTRA_TITLE", totalConsView.getText()).putExtra("EXTRA_SCREEN_TYPE", 1));
        } else if (v.getId() == R.id.costPer1Probeg_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    String.format(getString(R.string.petrolUsageVCtrl_costPer1Probeg), AppDatabase.getDistanceUnit(currentAuto)),
                    getString(R.string.petrolUsageVCtrl_costPer1ProbegTip));
        } else if (v.getId() == R.id.costPer1Probeg_item_container) {
            startActivity(new Intent(this, StatisticPetrolDetailsActivity.class).putExtra("EXTRA_TITLE", costPer1ProbegView.getText()).putExtra("EXTRA_SCREEN_TYPE", 2));
        } else if (v.getId() == R.id.petrolUsageVCtrl_probegPerLitre_item_container) {
            startActivity(new Intent(this, StatisticPetrolDetailsActivity.class).putExtra("EXTRA_TITLE", probegPerLitreView.getText()).putExtra("EXTRA_SCREEN_TYPE", 4));
        } else if (v.getId() == R.id.petrolUsageVCtrl_probegPerLitre_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    String.format(getString(R.string.petrolUsageVCtrl_probegPerLitre), AppDatabase.getVolumeUnit(currentAuto)),
                    String.format(getString(R.string.petrolUsageVCtrl_probegPerLitreTip), AppDatabase.getVolumeUnit(currentAuto)));
        } else if (v.getId() == R.id.costFor1Litre_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    String.format(getString(R.string.petrolUsageVCtrl_costFor1Litre), AppDatabase.getVolumeUnit(currentAuto)),
                    getString(R.string.petrolUsageVCtrl_costFor1LitreTip));
        } else if (v.getId() == R.id.costFor1Litre_item_container) {
            startActivity(new Intent(this, StatisticPetrolDetailsActivity.class).putExtra("EXTRA_TITLE", costFor1LitreView.getText()).putExtra("EXTRA_SCREEN_TYPE", 3));
        } else if (v.getId() == R.id.fuelingStat_info_icon) {
            ActivityUtils.showInfoDialog(this,
                    getString(R.string.petrolUsageVCtrl_fuelingStat),
                    getString(R.string.petrolUsageVCtrl_fuelingStatTip));
        } else if (v.getId() == R.id.fuelingStat_item_container) {
            // The fuelings row opens its own screen rather than the details screen, and passes no
            // extras.
            startActivity(new Intent(this, StatisticFuelingActivity.class));
        }
    }

    /**
     * Halves the alpha and disables the view, then recurses into the children of a ViewGroup, so a
     * whole row and everything inside it stop taking clicks.
     */
    private void disableView(View v) {
        if (v instanceof View) {
            v.setAlpha(0.5f);
            v.setEnabled(false);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                disableView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Looks up every view in the inflated layout and registers this activity as the click listener
     * of the close button, the attention icon, each info icon and each row container.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        volumeView = findViewById(R.id.volume);
        priceView = findViewById(R.id.price);

        attentionIcon = findViewById(R.id.attention_imageView);
        attentionIcon.setOnClickListener(this);

        petrolPerDaysView = findViewById(R.id.petrol_per_days_info);

        fuelConsView = findViewById(R.id.fuelConsPer100_textView);
        petrol100kInfoIcon = findViewById(R.id.petrol_100km_info_icon);
        petrol100kInfoIcon.setOnClickListener(this);
        petrol100kContainer = findViewById(R.id.petrol_100km_item_container);
        petrol100kContainer.setOnClickListener(this);

        totalConsView = findViewById(R.id.totalCons_textView);
        totalConsInfoIcon = findViewById(R.id.totalCons_info_icon);
        totalConsInfoIcon.setOnClickListener(this);
        totalConsContainer = findViewById(R.id.totalCons_item_container);
        totalConsContainer.setOnClickListener(this);

        costPer1ProbegView = findViewById(R.id.costPer1Probeg_textView);
        costPer1ProbegInfoIcon = findViewById(R.id.costPer1Probeg_info_icon);
        costPer1ProbegInfoIcon.setOnClickListener(this);
        costPer1ProbegContainer = findViewById(R.id.costPer1Probeg_item_container);
        costPer1ProbegContainer.setOnClickListener(this);

        costFor1LitreView = findViewById(R.id.costFor1Litre_textView);
        costFor1LitreInfoIcon = findViewById(R.id.costFor1Litre_info_icon);
        costFor1LitreInfoIcon.setOnClickListener(this);
        costFor1LitreContainer = findViewById(R.id.costFor1Litre_item_container);
        costFor1LitreContainer.setOnClickListener(this);

        TextView fuelingStatView = findViewById(R.id.fuelingStat_textView);
        fuelingStatInfoIcon = findViewById(R.id.fuelingStat_info_icon);
        fuelingStatInfoIcon.setOnClickListener(this);
        fuelingStatContainer = findViewById(R.id.fuelingStat_item_container);
        fuelingStatContainer.setOnClickListener(this);

        volumeTextView = findViewById(R.id.volume_text);
        priceTextView = findViewById(R.id.price_text);

        probegPerLitreView = findViewById(R.id.petrolUsageVCtrl_probegPerLitre_textView);
        probegPerLitreInfoIcon = findViewById(R.id.petrolUsageVCtrl_probegPerLitre_info_icon);
        probegPerLitreInfoIcon.setOnClickListener(this);
        probegPerLitreContainer = findViewById(R.id.petrolUsageVCtrl_probegPerLitre_item_container);
        probegPerLitreContainer.setOnClickListener(this);
    }

}
