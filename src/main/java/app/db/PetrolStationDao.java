/*
 * Gives read access to the petrol_stations table. selectById copies one row into a PetrolStation
 * and closes its own cursor. selectAll and selectRaw return open cursors that the caller reads and
 * then must close. All three go through App.database's rawQuery; selectRaw takes the whole SQL
 * text from the caller and binds no arguments, so any values must already be written into that
 * text.
 */
package app.db;

import android.database.Cursor;
import android.util.Log;

import com.evritro.App;

import model.PetrolStation;

public class PetrolStationDao extends BaseTable {

    private static final String TAG = "T_PetrolStations";
    private static final String TABLE = "petrol_stations";
    
    /**
     * Passes the table name, the id column and COLUMNS to BaseTable; COLUMNS is static, so it is
     * already built when this constructor runs.
     */
    public PetrolStationDao() {
        super(TABLE, Columns.ID, COLUMNS, 0);
    }

    /**
     * Column names used by selectById and by COLUMNS; each value must match the table's real
     * column name, because it goes straight into the SQL text and into getColumnIndex.
     */
    public static class Columns {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String BRAND = "brand";
        public static final String BRAND_NAME = "brand_name";
        public static final String EMITENT = "emitent";
        public static final String REGION = "region";
        public static final String AZS = "azs";
        public static final String ADDRESS = "address";
        public static final String HW_NAME = "hw_name";
        public static final String HW_KM = "hw_km";
        public static final String IS_TO = "isTO";
        public static final String IS_TRANSIT = "isTransit";
        public static final String IS_CAFE = "isCafe";
        public static final String IS_HOTEL = "isHotel";
        public static final String IS_WASH = "isWash";
        public static final String IS_SHOP = "isShop";
        public static final String IS_WHEELS = "isWheels";
        public static final String GAS_DT = "gasDT";
        public static final String GAS_80 = "gas80";
        public static final String GAS_92 = "gas92";
        public static final String GAS_95 = "gas95";
        public static final String GAS_98 = "gas98";
        public static final String GAS_GAS = "gasGas";
        public static final String CURRENCY = "currency";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String TELNUM = "telnum";
        public static final String WORK_HOURS = "work_hours";
        public static final String RATING = "rating";
        public static final String REVIEW_NUM = "review_num";
        public static final String STATE = "state";
        public static final String LAST_DIST = "last_dist";
    }

    /**
     * Column list handed to BaseTable by the constructor; selectById does not use it, because it
     * reads with SELECT * and finds each value by name.
     */
    static String[] COLUMNS = {
            Columns.ID,
            Columns.NAME,
            Columns.BRAND,
            Columns.BRAND_NAME,
            Columns.EMITENT,
            Columns.REGION,
            Columns.AZS,
            Columns.ADDRESS,
            Columns.CURRENCY,
            Columns.HW_NAME,
            Columns.HW_KM,
            Columns.IS_TO,
            Columns.IS_TRANSIT,
            Columns.IS_CAFE,
            Columns.IS_HOTEL,
            Columns.IS_WASH,
            Columns.IS_SHOP,
            Columns.IS_WHEELS,
            Columns.GAS_DT,
            Columns.GAS_80,
            Columns.GAS_92,
            Columns.GAS_95,
            Columns.GAS_98,
            Columns.GAS_GAS,
            Columns.CURRENCY,
            Columns.LAT,
            Columns.LON,
            Columns.TELNUM,
            Columns.WORK_HOURS,
            Columns.RATING,
            Columns.REVIEW_NUM,
            Columns.STATE,
            Columns.LAST_DIST
    };

    /**
     * Runs the caller's SQL text unchanged with no bound arguments and returns the resulting
     * cursor, which the caller must close; unlike the other reads here, it logs nothing.
     */
    public Cursor selectRaw(String rawQuery) {
        return App.database.rawQuery(rawQuery, null);
    }

    /**
     * Returns the station with the given id, or null when no row has it or the cursor is null.
     * Each column is read with the getter that fits how the model uses it: lat and lon as double,
     * rating as float, the flags, fuel fields, emitent, counts and distances as int, and the rest
     * as text.
     */
    public PetrolStation selectById(long id) {
        String rawQuery = "SELECT * FROM " + TABLE + " WHERE " + Columns.ID + " = ?";
        Log.i(TAG, "SelectById; rawQuery: " + rawQuery);
        Cursor cursor = App.database.rawQuery(rawQuery, new String[]{String.valueOf(id)});
        if(cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "There is not autoBrand with id = " + id);
            if (cursor != null) cursor.close();
            return null;
        }
        cursor.moveToFirst();
        // The id parameter is reassigned from the row, so the returned object carries the stored
        // id.
        id = cursor.getLong(cursor.getColumnIndex(Columns.ID));
        String name = cursor.getString(cursor.getColumnIndex(Columns.NAME));
        String brand = cursor.getString(cursor.getColumnIndex(Columns.BRAND));
        String brand_name = cursor.getString(cursor.getColumnIndex(Columns.BRAND_NAME));
        int emitent = cursor.getInt(cursor.getColumnIndex(Columns.EMITENT));
        String region = cursor.getString(cursor.getColumnIndex(Columns.REGION));
        String azs = cursor.getString(cursor.getColumnIndex(Columns.AZS));
        String address = cursor.getString(cursor.getColumnIndex(Columns.ADDRESS));
        String hw_name = cursor.getString(cursor.getColumnIndex(Columns.HW_NAME));
        int hw_km = cursor.getInt(cursor.getColumnIndex(Columns.HW_KM));
        int isTO = cursor.getInt(cursor.getColumnIndex(Columns.IS_TO));
        int isTransit = cursor.getInt(cursor.getColumnIndex(Columns.IS_TRANSIT));
        int isCafe = cursor.getInt(cursor.getColumnIndex(Columns.IS_CAFE));
        int isHotel = cursor.getInt(cursor.getColumnIndex(Columns.IS_HOTEL));
        int isWash = cursor.getInt(cursor.getColumnIndex(Columns.IS_WASH));
        int isShop = cursor.getInt(cursor.getColumnIndex(Columns.IS_SHOP));
        int isWheels = cursor.getInt(cursor.getColumnIndex(Columns.IS_WHEELS));
        int gasDT = cursor.getInt(cursor.getColumnIndex(Columns.GAS_DT));
        int gas80 = cursor.getInt(cursor.getColumnIndex(Columns.GAS_80));
        int gas92 = cursor.getInt(cursor.getColumnIndex(Columns.GAS_92));
        int gas95 = cursor.getInt(cursor.getColumnIndex(Columns.GAS_95));
        int gas98 = cursor.getInt(cursor.getColumnIndex(Columns.GAS_98));
        int gasGas = cursor.getInt(cursor.getColumnIndex(Columns.GAS_GAS));
        String currency = cursor.getString(cursor.getColumnIndex(Columns.CURRENCY));
        double lat = cursor.getDouble(cursor.getColumnIndex(Columns.LAT));
        double lon = cursor.getDouble(cursor.getColumnIndex(Columns.LON));
        String telnum = cursor.getString(cursor.getColumnIndex(Columns.TELNUM));
        String work_hours = cursor.getString(cursor.getColumnIndex(Columns.WORK_HOURS));
        float rating = cursor.getFloat(cursor.getColumnIndex(Columns.RATING));
        int review_num = cursor.getInt(cursor.getColumnIndex(Columns.REVIEW_NUM));
        int state = cursor.getInt(cursor.getColumnIndex(Columns.STATE));
        int last_dist = cursor.getInt(cursor.getColumnIndex(Columns.LAST_DIST));
        cursor.close();
        return new PetrolStation(id, name, brand, brand_name, emitent, region, azs, address, hw_name, hw_km, isTO, isTransit,
                isCafe, isHotel,isWash, isShop, isWheels,
                gasDT, gas80, gas92, gas95, gas98, gasGas, currency,
                lat, lon, telnum, work_hours, rating, review_num, state, last_dist);
    }

    /**
     * Returns an open cursor over every station; the query has no ORDER BY, so the row order is
     * left to the database, and the caller must close the cursor.
     */
    public Cursor selectAll() {
        String rawQuery = "SELECT * FROM " + TABLE;
        Log.i(TAG, "SelectAll; rawQuery: " + rawQuery);
        return App.database.rawQuery(rawQuery,  null);
    }

}
