/*
 * Reads car brand rows from auto_brands through raw queries on App.database, returning either a
 * cursor for listing or one AutoBrand built from a single row.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.AutoBrand;

public class AutoBrandTable extends BaseTable {
	
	/**
	 * Column list passed to the base constructor together with the table name and key.
	 */
	static String[] COLUMNS = new String[] {
		"id",
		"user_id",
		"uid",
		"brand",
		"sync",
		"checksum"
	};
	
	public AutoBrandTable() {
		super("auto_brands", "id", COLUMNS, 0);
	}
	
	public Cursor selectAllSortedByBrand 	() {		
		// Keeps rows whose uid, read as a number, is above 200, and sorts them by brand; the
		// caller receives the open cursor.
		String q = 	"SELECT * FROM auto_brands " + 			 					
					"WHERE CAST(uid as decimal)>200 " +
					"ORDER BY brand ASC";
		Log.i("T_AutoBrands", "SelectAllByBrandAsc; rawQuery: " + q);
		
		return App.database.rawQuery(q, null);					
	}
	
	public AutoBrand selectById(long id) {
		
		// Matches uid, not id, and binds the numeric argument as text. Only the first matching row
		// is used, and null comes back when none match.
		String q = 	"SELECT * " +
					"FROM auto_brands " + 			 
					"WHERE uid = ?";
		
		Log.i("T_AutoBrands", "SelectById; rawQuery: " + q);
		
		Cursor cursor = App.database.rawQuery(q, new String[] {String.valueOf(id)});
		
		AutoBrand item = null;
		if (cursor != null && cursor.getCount() != 0) {
			
			cursor.moveToFirst();
			item = new AutoBrand(
				cursor.getLong(cursor.getColumnIndex("id")),
				cursor.getString(cursor.getColumnIndex("uid")),
				cursor.getLong(cursor.getColumnIndex("user_id")),
				cursor.getString(cursor.getColumnIndex("brand")),
				cursor.getInt(cursor.getColumnIndex("sync")),
				cursor.getString(cursor.getColumnIndex("checksum"))
			);
			
		} else {
			Log.i("T_AutoBrands", "There is not autoBrand with id = " + id);
		}
		
		return item;		
	}
}
