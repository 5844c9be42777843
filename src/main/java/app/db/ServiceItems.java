/*
 * Maps the service_items table: public constants name its columns, and the constructor hands the
 * table name, the id key column and the column list to BaseTable. selectAll is the only query and
 * reads every row through App.database.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

public class ServiceItems extends BaseTable {
    public static final String sTableName = "service_items";
    public static final String name_service_items_id = "id";
    public static final String name_service_items_user_id = "user_id";
    public static final String name_service_items_uid = "uid";
    public static final String name_service_items_code = "code";
    public static final String name_service_items_icon = "icon";
    public static final String name_service_items_ord = "ord";
    public static final String name_service_items_consumable_id = "consumable_id";
    public static final String name_service_items_sync = "sync";
    public static final String name_service_items_checksum = "checksum";

    /**
     * Lists all nine column names in the same order as the constants above.
     */
    static String[] columns = {name_service_items_id, name_service_items_user_id, name_service_items_uid, name_service_items_code, name_service_items_icon, name_service_items_ord, name_service_items_consumable_id, name_service_items_sync, name_service_items_checksum};

    public ServiceItems() {
        super(sTableName, name_service_items_id, columns, 0);}


    /**
     * Returns the open cursor over every row, unfiltered and with no ORDER BY, so row order is
     * whatever the database yields. The caller owns the cursor and must close it after reading.
     */
    public Cursor selectAll() {
        String sql = "SELECT * FROM service_items";
        Cursor cursor;

        String tag = "SelectAll; rawQuery: " + sql;
        Log.i("T_ServiceItems", tag);

        cursor = App.database.rawQuery(sql, null);
        return cursor;
    }

}
