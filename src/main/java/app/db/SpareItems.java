/*
 * Maps the spare_items table, which carries the same columns as service_items except
 * consumable_id. The constructor registers the table with BaseTable, and selectAll reads all rows
 * through App.database.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

public class SpareItems extends BaseTable {
    public static final String sTableName = "spare_items";
    public static final String name_spare_items_id = "id";
    public static final String name_spare_items_user_id = "user_id";
    public static final String name_spare_items_uid = "uid";
    public static final String name_spare_items_code = "code";
    public static final String name_spare_items_icon = "icon";
    public static final String name_spare_items_ord = "ord";
    public static final String name_spare_items_sync = "sync";
    public static final String name_spare_items_checksum = "checksum";

    static String[] columns = {name_spare_items_id, name_spare_items_user_id, name_spare_items_uid, name_spare_items_code, name_spare_items_icon, name_spare_items_ord, name_spare_items_sync, name_spare_items_checksum};

    public SpareItems() {
        super(sTableName, name_spare_items_id, columns, 0);}


    /**
     * Returns an open, unordered cursor over every spare_items row. Nothing here closes it, so the
     * caller must close it once done.
     */
    public Cursor selectAll() {
        String sql = "SELECT * FROM spare_items";
        Cursor cursor;

        String tag = "SelectAll; rawQuery: " + sql;
        Log.i("T_SpareItems", tag);

        cursor = App.database.rawQuery(sql, null);
        return cursor;
    }

}
