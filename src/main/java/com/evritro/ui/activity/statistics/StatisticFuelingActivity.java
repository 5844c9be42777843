/*
 * Lists fuel-consumption periods copied from StatisticPetrolActivity.periodStats, newest first,
 * and lets the user reorder them from a popup menu. onCreate copies the shared static list into
 * the adapter's items and sorts it. Each popup choice sorts that same items list in place with its
 * own comparator, then notifies the adapter and dismisses the popup. The adapter shows each
 * period's date range, day count, distance, volume, consumption per 100 distance units and up to
 * three station icons, and looks up brands through StatisticPetrolActivity.brandsById.
 */
package com.evritro.ui.activity.statistics;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.AppDatabase;
import model.Auto;
import app.util.MiscUtils;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Routes both the close and sort buttons through onClick; the sort options change only the
 * adapter's items list.
 */
public class StatisticFuelingActivity extends BaseActivity implements View.OnClickListener {
	private RecyclerView list;
	private FuelingAdapter adapter;
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.close_btn){
			finish();
		}
		else if (v.getId() == R.id.sort) {
			// A new popup and a new listener are built on every tap of the sort button.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(StatisticFuelingActivity.this).inflate(R.layout.filter_fueling_popup_menu, null);
	
	        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        
	        popupWindow.setOutsideTouchable(true);
	        // Elevation exists only from API 21, hence the version check; on older versions the
	        // popup simply has no shadow.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        	popupWindow.setElevation(30.0f);
	        }
	        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	        
	        final View.OnClickListener listener = new View.OnClickListener() {
	            @Override
	            public void onClick(final View v) {
	            	if (v.getId() == R.id.filter_newest_container){
	            		// Newest first: the arguments are swapped, so a later startDate sorts
	            		// before an earlier one. A null entry compares as equal to anything.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareLong(rhs.startDate ,lhs.startDate);	
	    						}
	    						return 0;
	    					}
	    					int compareLong(long lhs, long rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.filter_oldest_container){
	            		// Oldest first, by ascending startDate.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareLong(lhs.startDate ,rhs.startDate);	
	    						}
	    						return 0;
	    					}
	    					int compareLong(long lhs, long rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.filter_effective_container){
	            		// Worst economy first: compares litres per 100 distance units with the
	            		// arguments swapped, so 45 litres over 500 (9.0) comes before 30 litres
	            		// over 500 (6.0).
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareDouble(rhs.litres*100/rhs.distance, lhs.litres*100/lhs.distance);	
	    						}
	    						return 0;
	    					}
	    					int compareDouble(double lhs, double rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.filter_distDesc_container){
	            		// Longest distance first.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareDouble(rhs.distance, lhs.distance);	
	    						}
	    						return 0;
	    					}
	    					int compareDouble(double lhs, double rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.filter_distAsc_container){
	            		// Shortest distance first.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareDouble(lhs.distance, rhs.distance);	
	    						}
	    						return 0;
	    					}
	    					int compareDouble(double lhs, double rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.petrol_periodDesc_container){
	            		// Longest period first, by endDate minus startDate; the long difference is
	            		// widened to double for the comparison.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareDouble(rhs.endDate- rhs.startDate , lhs.endDate- lhs.startDate);	
	    						}
	    						return 0;
	    					}
	    					int compareDouble(double lhs, double rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	else if(v.getId() == R.id.filter_periodAsc_container){
	            		// Shortest period first.
	            		Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
	    					@Override
	    					public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
	    						if(lhs != null && rhs != null){
	    							return compareDouble(lhs.endDate- lhs.startDate , rhs.endDate- rhs.startDate);	
	    						}
	    						return 0;
	    					}
	    					int compareDouble(double lhs, double rhs){
	    					    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	    					}
	    				});
	            	}
	            	
	            	// Sorting changes the list in place, so the adapter must be told to rebind
	            	// every row.
	            	adapter.notifyDataSetChanged();
	            	popupWindow.dismiss();
	            }
	        };
	       
	        
	        LinearLayout newestContainer = layout.findViewById(R.id.filter_newest_container);
	        LinearLayout oldestContainer = layout.findViewById(R.id.filter_oldest_container);
	        LinearLayout effectiveContainer = layout.findViewById(R.id.filter_effective_container);
	        LinearLayout distDescContainer = layout.findViewById(R.id.filter_distDesc_container);
	        LinearLayout distAscContainer = layout.findViewById(R.id.filter_distAsc_container);
	        LinearLayout petrolPeriodDescContainer = layout.findViewById(R.id.petrol_periodDesc_container);
	        LinearLayout periodAscContainer = layout.findViewById(R.id.filter_periodAsc_container);
	        
	        newestContainer.setOnClickListener(listener);
	        oldestContainer.setOnClickListener(listener);
	        distAscContainer.setOnClickListener(listener);
	        effectiveContainer.setOnClickListener(listener);
	        distDescContainer.setOnClickListener(listener);
	        petrolPeriodDescContainer.setOnClickListener(listener);
	        periodAscContainer.setOnClickListener(listener);
	        
	        popupWindow.showAsDropDown(v);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistic_fueling);
		findViewById(R.id.close_btn).setOnClickListener(this);
		findViewById(R.id.sort).setOnClickListener(this);
		list = findViewById(R.id.list);
		adapter = new FuelingAdapter();
		list.setAdapter(adapter);
		
		// When the static list is null, the screen stays empty. addAll copies the references into
		// the adapter's own list, so sorting here leaves the source list's order as it was.
		if (StatisticPetrolActivity.periodStats != null) {
			adapter.items.addAll(StatisticPetrolActivity.periodStats);
			
			// The starting order matches the newest-first option of the sort menu.
			Collections.sort(adapter.items, new Comparator<StatisticPetrolActivity.PeriodStats>() { 
				@Override
				public int compare(StatisticPetrolActivity.PeriodStats lhs, StatisticPetrolActivity.PeriodStats rhs) {
					if(lhs != null && rhs != null){
						return compareLong(rhs.startDate ,lhs.startDate);	
					}
					return 0;
				}
				int compareLong(long lhs, long rhs){
				    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
				}
			});
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Keeps its own ArrayList of periods; the activity sorts items directly and then calls
	 * notifyDataSetChanged.
	 */
	private static class FuelingAdapter extends RecyclerView.Adapter<FuelingAdapter.FuelingViewHolder> {

		/**
		 * Formats both ends of each row's date range from epoch milliseconds.
		 */
		public static final DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
		
		ArrayList<StatisticPetrolActivity.PeriodStats> items = new ArrayList<>();
		Auto auto;
		
		/**
		 * Reads the current car once, so the distance and volume units stay fixed for the
		 * adapter's lifetime.
		 */
		FuelingAdapter(){
			 this.auto = AppDatabase.getInstance().getCurrentAuto();
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}
		
		/**
		 * Appends one icon with 2 dp of padding on every side. The caller clears the container
		 * first, because rows are recycled.
		 */
		private void addStationIcon(FuelingViewHolder vh, int iconDrawableId) {
			ImageView img = new ImageView(vh.itemView.getContext());
			int dp2 = ViewUtils.dpToPx(2);
			img.setPadding(dp2, dp2, dp2, dp2);
			img.setImageResource(iconDrawableId);
			vh.stationContainer.addView(img);
		}
		
	    /**
	     * Maps a brand key to its logo; null, "azs" and any unknown brand all give the generic azs
	     * icon.
	     */
	    private int getStationIconRes(String brand) {
			int res = R.drawable.azs;
			if (brand == null || "azs".equals(brand)) {
				res = R.drawable.azs;
			} else if ("bashneft".equals(brand)) {
				res = R.drawable.bashneft;
			} else if ("bp".equals(brand)) {
				res = R.drawable.bp;
			} else if ("gazprom".equals(brand)) {
				res = R.drawable.gazprom;
			} else if ("gazpromneft".equals(brand)) {
				res = R.drawable.gazpromneft;
			} else if ("lukoil".equals(brand)) {
				res = R.drawable.lukoil;
			} else if ("rosneft".equals(brand)) {
				res = R.drawable.rosneft;
			} else if ("shell".equals(brand)) {
				res = R.drawable.shell;
			} else if ("tatneft".equals(brand)) {
				res = R.drawable.tatneft;
			} else if ("tnk".equals(brand)) {
				res = R.drawable.tnk;
			}
			return res;
		}

		@Override
		public void onBindViewHolder(FuelingViewHolder vh, int position) {
			StatisticPetrolActivity.PeriodStats up = items.get(position);
			
			long distance = up.distance;
			double volume = up.litres;
			
			vh.dateText.setText(dateFormat.format(up.startDate) +" - "+ dateFormat.format(up.endDate));
			// The day count is cast to int, both to choose the plural form and as the number that
			// is shown.
			vh.daysText.setText(vh.itemView.getResources().getQuantityString(R.plurals.day_plurals, (int)up.days, (int)up.days));
			vh.distanceText.setText(distance + " " + AppDatabase.getDistanceUnit(auto));
			vh.volumeText.setText(MiscUtils.round(volume, 2) + " " + AppDatabase.getVolumeUnit(auto));
			// Consumption per 100 distance units. volume is a double, so this is floating-point
			// division: 45.5 litres over 600 gives 7.583..., shown as 7.6 after rounding to one
			// decimal.
			vh.volumeValueText.setText(MiscUtils.round(volume*100/distance, 1) + " " + AppDatabase.getVolumeUnit(auto));
			
			// Station ids are separated by semicolons. A trailing separator adds no empty entry, and
			// a period without stations has none.
			String[] stationIds = up.stationIds.isEmpty() ? new String[0] : up.stationIds.split(";");
			// The count covers all stations, even when only two brand icons are drawn.
			vh.stationCountText.setText(String.format(App.getInstance().getString(R.string.petrolUsageStationsVCtrl_parAZS), stationIds.length));
			
			if(stationIds.length > 0){
				// A recycled holder still carries the icons of its previous row, so they are
				// removed before new ones are added.
				vh.stationContainer.removeAllViews();
				vh.stationContainer.setVisibility(View.VISIBLE);
				// With one or two stations, each gets an icon. An id that is not a number makes
				// Long.valueOf throw, and the catch adds the generic icon instead.
				if(stationIds.length < 3){ //показываем все станции
					for(String sId: stationIds){
						try{
							int brandIconRes = getStationIconRes(StatisticPetrolActivity.brandsById.get(Long.valueOf(sId)));
							addStationIcon(vh, brandIconRes);
						}
						catch(Exception e){
							int brandIconRes = getStationIconRes(null);
							addStationIcon(vh, brandIconRes);
						}
					}
				}
				else{ //показываем первые 2
					// With three or more stations, only the first two brand icons are drawn and a
					// fixed other icon stands for the rest; a failed lookup here adds nothing. For
					// example, ids 5;9;12 give two brand icons plus the other icon.
					try{
						int brandIconRes = getStationIconRes(StatisticPetrolActivity.brandsById.get(Long.valueOf(stationIds[0])));
						addStationIcon(vh, brandIconRes);
					}catch(Exception e){}
					try{
						int brandIconRes = getStationIconRes(StatisticPetrolActivity.brandsById.get(Long.valueOf(stationIds[1])));
						addStationIcon(vh, brandIconRes);
					}catch(Exception e){}
					
					int brandIconRes = R.drawable.ic_i32_other;
					addStationIcon(vh, brandIconRes);
				}
				
			}
			else{
				// Hidden when the period has no stations; any old icons stay in the container but
				// are not shown.
				vh.stationContainer.setVisibility(View.GONE);
			}
			
		}

		@Override
		public FuelingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new FuelingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistic_fueling, parent, false));
		}

		/**
		 * Looks up the row's views once per inflated item, so binding does no findViewById calls.
		 */
		static class FuelingViewHolder extends RecyclerView.ViewHolder{
			TextView dateText;
			TextView daysText;
			TextView volumeText;
			TextView distanceText;
			TextView volumeValueText;
			TextView stationCountText;
			LinearLayout stationContainer;
			FuelingViewHolder(View itemView) {
				super(itemView);
				dateText = itemView.findViewById(R.id.date_text);
				daysText = itemView.findViewById(R.id.days);
				volumeText = itemView.findViewById(R.id.volume);
				distanceText = itemView.findViewById(R.id.km_value);
				volumeValueText = itemView.findViewById(R.id.volume_value);
				stationCountText = itemView.findViewById(R.id.azs_count);
				stationContainer = itemView.findViewById(R.id.azs_container);
			}
		}
		
		
	}
}
