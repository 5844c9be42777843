/*
 * Shows the current car's expenses as a stacked bar chart, with one bar per calendar month and one
 * segment per expense type, and opens a dialog with that month's per-type totals when a bar is
 * tapped. onCreate queues a database read on App.dbQueue, passes the cursor to
 * App.backgroundExecutor to fold the rows into monthlyTotals, then posts to App.mainHandler to add
 * one series per month to the chart. The bar click listener captures the same monthlyTotals map
 * and walks it in key order to find the tapped month.
 */
package com.evritro.ui.activity.statistics;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chart.BarEntry;
import chart.BarSeries;
import chartlistener.BarClickListener;
import androidx.core.content.ContextCompat;
import app.db.AppDatabase;
import app.db.ExpensesTable;
import dialog.DialogBuilder;
import model.Auto;
import model.ExpenseRecord;
import app.network.ApiClient;
import app.util.MiscUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.MyStackedBarChart;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Handles its own close button through onClick; initViews binds chart and closeButton before
 * onCreate uses them.
 */
public class StatisticByMonthActivity extends BaseActivity implements View.OnClickListener{
	MyStackedBarChart chart; 
	ImageView closeButton;
	private ExpensesTable store;
	/**
	 * Labels each bar; format receives the month-start key as a Long, which DateFormat reads as
	 * epoch milliseconds.
	 */
	public static final DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.close_btn){
			finish();
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistic_by_month);	
		initViews(); 
		
		store = new ExpensesTable();
		// Keys are the epoch milliseconds of a month's first instant, so TreeMap iteration runs
		// oldest month first; each value maps an expense type to its summed total. One map is
		// shared by the nested runnables and the click listener.
		final TreeMap<Long,  HashMap<String, Double>> monthlyTotals = new TreeMap<Long,  HashMap<String, Double>>();
		 
		App.dbQueue.execute(new Runnable() {
			@Override
			public void run() {
				
				Auto auto = AppDatabase.getInstance().getCurrentAuto();
				// The cursor is read and closed on the background executor, not on this queue.
				final Cursor cursor = store.selectAllAsc(auto.uid);
				
				App.backgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						//читаем из курсора и складываем в месяца
						
						Calendar calendar = Calendar.getInstance();
						
						// On an empty cursor isAfterLast is already true, so the loop is skipped
						// and the chart gets no series.
						cursor.moveToFirst();
						long lastAddedMonth = 0;
						
						while(!cursor.isAfterLast()){
							ExpenseRecord record = new ExpenseRecord();
							record.date = cursor.getString(cursor.getColumnIndex("date"));
							record.type = cursor.getString(cursor.getColumnIndex("type"));
							record.total = cursor.getDouble(cursor.getColumnIndex("total"));
							
							// Truncating to the first millisecond of the month gives every row of
							// that month the same timestamp: 17 March 14:05 and 2 March 09:00 both
							// become 1 March 00:00:00.000. A row with a null date keeps the
							// calendar's previous value, so it joins the previous row's month, or
							// the current month if it is the first row.
							try {
								if(record.date != null){
									Date date = ApiClient.dateFormat.parse(record.date);
									calendar.setTimeInMillis(date.getTime());
								}
								calendar.set(Calendar.DAY_OF_MONTH, 1);
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							long timestamp = calendar.getTimeInMillis();
							
							// A new month map is created only when the month differs from the
							// previous row's, so rows of one month must arrive consecutively; a
							// month that came back later would replace its earlier totals.
							if(lastAddedMonth != timestamp){
								lastAddedMonth = timestamp;
								monthlyTotals.put(lastAddedMonth, new HashMap<String, Double>());
							}
							
							HashMap<String, Double> categoryTotals = monthlyTotals.get(lastAddedMonth);
							// Repeated types within a month are summed: two petrol rows of 30.0
							// and 20.5 give petrol 50.5.
							Double categoryTotal = categoryTotals.get(record.type);
							if(categoryTotal != null){
								categoryTotals.put(record.type, categoryTotal + record.total);
							}
							else{
								categoryTotals.put(record.type, record.total);
							}
							
							cursor.moveToNext();
						}
						cursor.close();
						
						
						
						final Map<Long, Float> totalByMonth = new HashMap<>();
						for(Entry<Long,  HashMap<String, Double>>  e: monthlyTotals.entrySet()){
							float monthTotal = 0;
							for(Entry<String, Double> entry : e.getValue().entrySet() )  
							{
								monthTotal = entry.getValue().floatValue();
							}
							
							totalByMonth.put(e.getKey(), monthTotal);
						}
						
						// Chart changes must happen on the main thread, hence the post.
						App.mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								for(Entry<Long,  HashMap<String, Double>>  e: monthlyTotals.entrySet()){
									BarSeries series = new BarSeries( monthFormat.format(e.getKey()));
									
									for(Entry<String, Double> entry : e.getValue().entrySet() )  
									{
										// getCategoryColor returns a resource id, which
										// ContextCompat turns into the actual colour value.
										BarEntry barEntry = new BarEntry( entry.getValue().floatValue(), ContextCompat.getColor(StatisticByMonthActivity.this, getCategoryColor(entry.getKey()) ) );
										series.addEntry(barEntry);
									}
									
									chart.addSeries(series);
								}
							}
						});
						
					}
				});
			}
		});
		
		//обработка нажатия по столбцам
		chart.setOnBarClickedListener(new BarClickListener() {
			// index is the position of the tapped series. The loop below counts through
			// monthlyTotals in the same ascending key order the series were added in, so index 0
			// is the oldest month.
			@Override
			public void onBarClicked(int index) {
				final DialogBuilder dialogBuilder = new DialogBuilder(StatisticByMonthActivity.this, R.layout.dialog_statistic_by_month_info);
				dialogBuilder.setCloseable(true);
				View view = dialogBuilder.getContentView();
			
				TextView title = view.findViewById(R.id.title);
				TextView other = view.findViewById(R.id.other);
				TextView trip = view.findViewById(R.id.trip);
				TextView wash = view.findViewById(R.id.wash);
				TextView service = view.findViewById(R.id.service);
				TextView finance = view.findViewById(R.id.finance);
				TextView petrol = view.findViewById(R.id.petrol);
				
				
				title.setText(chart.getData().get(index).getTitle());
				// The dialog is shown before its text views are filled; they are set in place
				// during the same call.
				dialogBuilder.show();
				
				int count = 0;
				for(HashMap<String, Double> categories : monthlyTotals.values()){
					if(index == count){
						for (Entry<String, Double> entry : categories.entrySet()){
							String type = entry.getKey();
							double total = entry.getValue();
							
							if(type.equals("wash")){
								wash.setVisibility(View.VISIBLE);
								wash.setText(getString(R.string.cat_wash)+"\n"+ MiscUtils.formatMoney(total));
							}
							else if(type.equals("finance")){
								finance.setVisibility(View.VISIBLE);
								finance.setText(getString(R.string.cat_finance)+"\n"+ MiscUtils.formatMoney(total));
							}
							else if(type.equals("other")){
								other.setVisibility(View.VISIBLE);
								other.setText(getString(R.string.cat_other)+"\n"+ MiscUtils.formatMoney(total));
							}
							else if(type.equals("petrol")){
								petrol.setVisibility(View.VISIBLE);
								petrol.setText(getString(R.string.cat_petrol)+"\n"+  MiscUtils.formatMoney(total));
							}
							else if(type.equals("service")){
								service.setVisibility(View.VISIBLE);
								service.setText(getString(R.string.cat_service)+"\n"+  MiscUtils.formatMoney(total));
							}
							else if(type.equals("trip") || type.equals("park") ){
								// Trips and parking share one line, which shows their sum.
								Double partner = categories.get(type.equals("trip") ? "park" : "trip");
								trip.setVisibility(View.VISIBLE);
								trip.setText(getString(R.string.cat_trip)+"\n"+ MiscUtils.formatMoney(total + (partner == null ? 0 : partner)));
							}
							else //old categories and others...
							{
								// Each unrecognised type is appended to the other line with its
								// name and amount, so several of them stack on one line.
								other.setVisibility(View.VISIBLE);
								other.setText(other.getText() + " "+ type + " "+ MiscUtils.formatMoney(total));
							}
						}
					}
					count++;
					
				}
			}
		});
	}
	
	
	/**
	 * Returns a colour resource id for ContextCompat.getColor, not a colour value. Other and unknown
	 * categories keep cyan. The category must not be null.
	 */
	int getCategoryColor(String category) {
		int color = R.color.tab_cyan;
		
		if (category.equals("wash")) {
			color = R.color.tab_blue;
		}
		else if (category.equals("finance")) {
			color = R.color.tab_red;
		}
		else if (category.equals("other")) {
			// keeps the default color
		}
		else if (category.equals("petrol")) {
			color = R.color.tab_green;
		}
		else if (category.equals("service")) {
			color = R.color.sun;
		}
		else if (category.equals("trip") || category.equals("park")) {
			color = R.color.tab_pink;
		}
		
		return color;
	}
	
	
	/**
	 * Must run before onCreate sets the bar click listener, because that call goes through the
	 * chart field.
	 */
	private void initViews(){
		closeButton = findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this); 
		
		chart = findViewById(R.id.stackedbarchart);
	}
}
