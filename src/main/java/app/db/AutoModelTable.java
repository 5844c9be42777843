/*
 * Reads car model rows from auto_models through raw queries on App.database, either as a cursor
 * over one brand's models or as a single AutoModel.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.AutoModel;

public class AutoModelTable extends BaseTable {
	
	static String[] COLUMNS = new String[] {
		"id",
		"user_id",
		"uid",
		"brand_id",		
		"sync",
		"checksum",		
	};
	
	public AutoModelTable() {
		super("auto_models", "id", COLUMNS, 0);
	}
	
	public Cursor selectByBrandId 	(String brand_id) {		
		// brand_id is bound as text; a null argument becomes the string "null" through
		// String.valueOf.
		String q = "SELECT * FROM auto_models WHERE brand_id = ?";
		Log.i("T_AutoModels", "SelectByBrandId; rawQuery: " + q);
		
		return App.database.rawQuery(q, new String[] {String.valueOf(brand_id)});					
	}
	
	public AutoModel selectById(long id) {
		
		// Looks up by the uid column even though the parameter is named id; it uses the first
		// matching row and returns null when none match.
		String q = 	"SELECT * " +
					"FROM auto_models " + 			 
					"WHERE uid = ?";
		
		Log.i("T_AutoModels", "SelectById; rawQuery: " + q);
		
		Cursor cursor = App.database.rawQuery(q, new String[] {String.valueOf(id)});
		
		AutoModel item = null;
		if (cursor != null && cursor.getCount() != 0) {
			
			cursor.moveToFirst();
			
			item = new AutoModel(
				cursor.getLong(cursor.getColumnIndex("id")),
				cursor.getString(cursor.getColumnIndex("uid")),
				cursor.getLong(cursor.getColumnIndex("user_id")),
				cursor.getString(cursor.getColumnIndex("brand_id")),
				cursor.getString(cursor.getColumnIndex("model")),				
				cursor.getInt(cursor.getColumnIndex("sync")),
				cursor.getString(cursor.getColumnIndex("checksum"))
			);
			
		} else {
			Log.i("T_AutoModels", "There is not autoModel with id = " + id);
		}
		
		return item;
	}
}
