/*
 * Opens the app's SQLite database and builds its schema from SQL statements stored in an XML raw
 * resource. One lazily created instance serves callers through getInstance. Static caches hold the
 * current car and its currency until clearCache empties them. Static helpers look up brands, pick
 * display units from a car's metric strings and run work inside a transaction. updateProbeg writes
 * a new probeg value to the car and its garage items, then asks SyncManager to sync the autos
 * table.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.network.SyncManager;
import app.util.MiscUtils;

import com.evritro.App;
import com.evritro.R;

import model.Auto;
import model.AutoBrand;
import model.Currency;
import model.GarageItem;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppDatabase extends SQLiteOpenHelper
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AppDatabase instance;
	/**
	 * Static caches shared by every instance; null means not loaded yet, and clearCache resets
	 * both.
	 */
	private static Auto currentAuto;
	private static Currency currentCurrency;

	protected Context context;

	private static final String TAG = AppDatabase.class.getSimpleName();
	/**
	 * The constructor rebuilds this from the package name, so databaseExists checks the actual
	 * location once an instance exists.
	 */
	private static String databasePath = "/data/data/YOUR_PACKAGE/databases/";

	/**
	 * Pattern for the text datetime form SQLite stores, from the year down to seconds.
	 */
	static protected SimpleDateFormat dateFormatSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Constructs a new instance of AppDatabase.
	 *
	 * @param context used to open the database and read the SQL resource.
	 */
	public AppDatabase(Context context)
	{
		// The file name is local.db and the schema version is 4; raising the version makes
		// SQLiteOpenHelper call onUpgrade on the next open.
		super(context, "local.db", null, 4);
		this.context = context;
		this.databasePath = "/data/data/" + context.getPackageName() + "/databases/";
	}

	public boolean databaseExists()
	{
		// Checks the file directly, so it neither opens nor creates the database.
		return (new File(this.databasePath + "local.db")).exists();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.w(TAG, "onCreate database; version " + db.getVersion());
		NodeList statements;

		try
		{
			// The XML resource holds statement elements, and each one carries a single SQL command
			// as its text.
			InputStream rawXML = context.getResources().openRawResource(R.raw.sql);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(rawXML, null);
			statements = doc.getElementsByTagName("statement");

			// Statements run in document order; the first exception ends the loop, and those
			// already run stay applied.
			for (int i = 0; i < statements.getLength(); i++)
			{
				Node statementNode = statements.item(i);
				// The first child is taken as the SQL text; an empty statement element gives null
				// here, and the resulting exception lands in the catch below.
				Node sql = statementNode.getChildNodes().item(0);

				String sqlString = sql.getNodeValue();
				Log.i(TAG, "SQL: " + sqlString);

				db.execSQL(sqlString);
			}

		}
		catch (Exception ex)
		{
			Log.i(TAG, "onCreate Error: " + ex.toString());
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);

		Log.w(TAG, "onOpen database;");
		// SQLite starts each connection with foreign key enforcement off, so it is switched on
		// every time the database opens.
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Reruns the whole creation script on the existing database, whose statements keep the tables
		// and rows already there. A statement that fails stops the rest, and the error is only logged.
		onCreate(db);
	}

	/**
	 * Builds the shared helper lazily from the App context on the first call.
	 */
	public static AppDatabase getInstance()
	{
		if (instance == null)
			instance = new AppDatabase(App.getInstance());

		return instance;
	}

	/**
	 * Returns the cached car if one is loaded. Otherwise it maps and caches the first row from
	 * selectCurrent. If that query has no rows, it maps the first unsynced row and returns it
	 * without caching, so the next call queries again. It returns null when neither query has
	 * rows.
	 */
	public synchronized Auto getCurrentAuto()
	{
		AutoDao autoDao = new AutoDao();

		if (currentAuto == null)
		{
			Cursor autoCursor = autoDao.selectCurrent();
			Log.e(TAG, "getCurrentAuto; autoCursor.getCount() = " + autoCursor.getCount());

			// Calling this before the count check does no harm, because moveToFirst on an empty
			// cursor just returns false.
			autoCursor.moveToFirst();
			if (autoCursor.getCount() == 0)
			{
				autoCursor.close();

				Auto autoIns = new Auto();
				autoCursor = autoDao.selectUnsynced();
				if (autoCursor.getCount() > 0)
				{
					autoCursor.moveToFirst();

					// columns without a field on Auto are still read
					autoIns.id = autoCursor.getLong(autoCursor.getColumnIndex("id"));
					autoCursor.getLong(autoCursor.getColumnIndex("user_id"));
					autoIns.uid = autoCursor.getString(autoCursor.getColumnIndex("uid"));
					autoIns.brandId = autoCursor.getLong(autoCursor.getColumnIndex("brand_id"));
					autoIns.modelId = autoCursor.getLong(autoCursor.getColumnIndex("model_id"));
					autoIns.model = autoCursor.getString(autoCursor.getColumnIndex("model"));
					autoIns.year = autoCursor.getInt(autoCursor.getColumnIndex("year"));
					autoCursor.getString(autoCursor.getColumnIndex("color"));
					autoIns.currency = autoCursor.getString(autoCursor.getColumnIndex("currency"));
					autoIns.probegInit = autoCursor.getInt(autoCursor.getColumnIndex("probeg_init"));
					autoIns.probegCur = autoCursor.getInt(autoCursor.getColumnIndex("probeg_cur"));
					autoIns.powerTypeId = autoCursor.getLong(autoCursor.getColumnIndex("power_type_id"));
					autoCursor.getLong(autoCursor.getColumnIndex("petrol_type_id"));
					autoIns.metric = autoCursor.getString(autoCursor.getColumnIndex("metric"));
					autoIns.metricVol = autoCursor.getString(autoCursor.getColumnIndex("metric_vol"));
					autoIns.vin = autoCursor.getString(autoCursor.getColumnIndex("vin"));
					autoIns.comment = autoCursor.getString(autoCursor.getColumnIndex("comment"));
					autoIns.created = autoCursor.getString(autoCursor.getColumnIndex("created"));
					autoIns.isCur = autoCursor.getInt(autoCursor.getColumnIndex("is_cur"));
					autoCursor.getString(autoCursor.getColumnIndex("timestamp"));
					autoCursor.getString(autoCursor.getColumnIndex("sts"));
					autoCursor.getString(autoCursor.getColumnIndex("last_order"));
					autoCursor.getInt(autoCursor.getColumnIndex("sync"));
					autoCursor.getString(autoCursor.getColumnIndex("checksum"));

					autoCursor.close();
					return autoIns;
				}
				else
				{
					autoCursor.close();
					return null;
				}
			}
			else
			{
				// Uses the same column mapping as the fallback branch; every named column is
				// expected in the selected result.
				Auto autoIns = new Auto();

				autoIns.id = autoCursor.getLong(autoCursor.getColumnIndex("id"));
				autoCursor.getLong(autoCursor.getColumnIndex("user_id"));
				autoIns.uid = autoCursor.getString(autoCursor.getColumnIndex("uid"));
				autoIns.brandId = autoCursor.getLong(autoCursor.getColumnIndex("brand_id"));
				autoIns.modelId = autoCursor.getLong(autoCursor.getColumnIndex("model_id"));
				autoIns.model = autoCursor.getString(autoCursor.getColumnIndex("model"));
				autoIns.year = autoCursor.getInt(autoCursor.getColumnIndex("year"));
				autoCursor.getString(autoCursor.getColumnIndex("color"));
				autoIns.currency = autoCursor.getString(autoCursor.getColumnIndex("currency"));
				autoIns.probegInit = autoCursor.getInt(autoCursor.getColumnIndex("probeg_init"));
				autoIns.probegCur = autoCursor.getInt(autoCursor.getColumnIndex("probeg_cur"));
				autoIns.powerTypeId = autoCursor.getLong(autoCursor.getColumnIndex("power_type_id"));
				autoCursor.getLong(autoCursor.getColumnIndex("petrol_type_id"));
				autoIns.metric = autoCursor.getString(autoCursor.getColumnIndex("metric"));
				autoIns.metricVol = autoCursor.getString(autoCursor.getColumnIndex("metric_vol"));
				autoIns.vin = autoCursor.getString(autoCursor.getColumnIndex("vin"));
				autoIns.comment = autoCursor.getString(autoCursor.getColumnIndex("comment"));
				autoIns.created = autoCursor.getString(autoCursor.getColumnIndex("created"));
				autoIns.isCur = autoCursor.getInt(autoCursor.getColumnIndex("is_cur"));
				autoCursor.getString(autoCursor.getColumnIndex("timestamp"));
				autoCursor.getString(autoCursor.getColumnIndex("sts"));
				autoCursor.getString(autoCursor.getColumnIndex("last_order"));
				autoCursor.getInt(autoCursor.getColumnIndex("sync"));
				autoCursor.getString(autoCursor.getColumnIndex("checksum"));

				autoCursor.close();
				// Only a row from selectCurrent is cached; the fallback branch returns before it
				// reaches the log below.
				currentAuto = autoIns;
			}

			Log.e(TAG, "getCurrentAuto; auto.id = " + currentAuto.id + "; auto.model_id = " + currentAuto.modelId + "; auto.uid = " + currentAuto.uid);
		}

		return currentAuto;
	}

	/**
	 * Looks up the currency by the current car's code through CurrencyDao.selectByCode. The cache
	 * stays null when there is no car, the code is empty or the lookup finds nothing, so those
	 * cases are tried again on every call.
	 */
	public synchronized Currency getCurrentCurrency()
	{
		if (currentCurrency == null)
		{
			CurrencyDao currencyDao = new CurrencyDao();
			Auto auto = getCurrentAuto();

			if (auto != null && !MiscUtils.isNullOrEmpty(auto.currency))
			{
				currentCurrency = currencyDao.selectByCode(auto.currency);
			}
		}

		return currentCurrency;
	}

	/**
	 * AutoBrandTable.selectById compares the argument with the uid column, not id; a null argument
	 * throws when the Long is unboxed.
	 */
	public static AutoBrand findAutoBrand(Long uid)
	{
		AutoBrandTable autoBrandsTable = new AutoBrandTable();

		return autoBrandsTable.selectById(uid);
	}

	/**
	 * A manual value below the highest probeg among the car's expenses is rejected. An automatic
	 * call is also rejected when the last change was manual and that expenses maximum is below the
	 * car's current value. Otherwise, if the maximum is at least the current value, the car is set
	 * to the maximum. Each accepted call updates every current garage item, stores whether this
	 * change was manual and syncs the autos table.
	 */
	public static void updateProbeg(final Auto auto, final int newProbeg, final boolean isManual)
	{
		if (auto == null) return;

		final AutoDao autoDao = new AutoDao();
		ExpensesTable expensesTable = new ExpensesTable();
		final GarageItemDao garageItemDao = new GarageItemDao();

		boolean proceed = true;
		boolean isManualBefore = App.getSettings().getBoolean("PROBEG_CHANGED_MANUALLY");
		int probegCurrent = auto.probegCur;
		// Highest probeg among this car's expenses; it is the lower bound for manual input and the
		// value stored by automatic updates.
		final int probegMax = expensesTable.selectMaxProbeg(auto.uid);

		Log.d(TAG, "Trying to update probeg; MAX = " + probegMax + "; " +
				"currentProbeg = " + probegCurrent + "; " +
				"NEW = " + newProbeg + "; " +
				"isManual = " + isManual + "; " +
				"wasManual = " + isManualBefore);

		if (isManual)
		{
			if (newProbeg < probegMax)
			{
				proceed = false;
			}
			else
			{
				// The car row is written through App.dbQueue rather than inline, while the garage
				// item updates below run on the calling thread.
				App.dbQueue.execute(new Runnable()
				{
					@Override
					public void run()
					{
						autoDao.updateProbeg(newProbeg, auto.uid);
					}
				});
			}
		}
		else if (isManualBefore && probegMax < probegCurrent)
		{
			// Keeps a manual value that the expenses have not yet passed; for example, a manual
			// 12000 with an expenses maximum of 11500 blocks the automatic update.
			proceed = false;
		}
		else if (probegMax >= probegCurrent)
		{
			// This branch only raises the car to the expenses maximum. When the maximum is below
			// the current value and no manual change came before, nothing is written for the car,
			// but the garage items are still updated.
			App.dbQueue.execute(new Runnable()
			{
				@Override
				public void run()
				{
					autoDao.updateProbeg(probegMax, auto.uid);
				}
			});
		}

		if (proceed)
		{
			// Garage items advance by newProbeg, not by probegMax, even on automatic calls.
			Cursor gis = garageItemDao.selectCurrentItems(auto.uid);
			gis.moveToFirst();

			while (!gis.isAfterLast())
			{
				GarageItem gi = new GarageItem();

				gi.uid = gis.getString(gis.getColumnIndex("uid"));
				gi.probegLast = gis.getInt(gis.getColumnIndex("probeg_last"));
				gi.probegCur = gis.getInt(gis.getColumnIndex("probeg_cur"));

				// Items with no earlier reading (probeg_last 0) only get probeg_last set. Example:
				// probeg_last 10000, probeg_cur 2000 and newProbeg 10500 give delta 500 and a
				// probeg_cur of 2500.
				if (gi.probegLast > 0 && newProbeg > gi.probegLast)
				{
					int delta = newProbeg - gi.probegLast;
					int newProbegGi = gi.probegCur + delta;

					garageItemDao.updateProbegCur(newProbegGi, gi.uid);
				}

				// Runs for every item, so a lower newProbeg moves probeg_last backwards without
				// touching probeg_cur.
				garageItemDao.updateProbegLast(newProbeg, gi.uid);

				gis.moveToNext();
			}

			gis.close();
			// Stored so that the next automatic call can tell whether this value was set by hand.
			App.getSettings().putBoolean("PROBEG_CHANGED_MANUALLY", isManual);
			SyncManager.syncTable(0, "autos", false, null);
		}
	}

	/**
	 * The next getCurrentAuto or getCurrentCurrency call reloads from the database; the formats in
	 * MiscUtils are reinitialised as well.
	 */
	public void clearCache()
	{
		currentAuto = null;
		currentCurrency = null;

		MiscUtils.initFormats();
	}

	/**
	 * Returns gallons when metricVol contains gal, and liters otherwise, including for a null car
	 * or an empty field.
	 */
	public static String getVolumeUnit(Auto auto)
	{
		if (auto == null || TextUtils.isEmpty(auto.metricVol))
			return App.getInstance().getString(R.string.metric_l);

		if (auto.metricVol.contains("gal"))
			return App.getInstance().getString(R.string.metric_gal);

		return App.getInstance().getString(R.string.metric_l);
	}

	public static String getDistanceUnit(Auto auto)
	{
		if (auto == null || TextUtils.isEmpty(auto.metric))
			return App.getInstance().getString(R.string.metric_km);

		// Matches Latin or Cyrillic spellings. The miles check runs first, so a value containing
		// both mi and km gives miles. Anything unmatched falls back to kilometers.
		if (auto.metric.contains("mi") || auto.metric.contains("мил"))
			return App.getInstance().getString(R.string.metric_miles);

		if (auto.metric.contains("km") || auto.metric.contains("км"))
			return App.getInstance().getString(R.string.metric_km);

		return App.getInstance().getString(R.string.metric_km);
	}

	/**
	 * Commits only when run finishes. A caught SQLException skips setTransactionSuccessful, so
	 * endTransaction rolls back. Any other exception escapes after that rollback.
	 */
	public static void runInTransaction(SQLiteDatabase db, Runnable run)
	{
		db.beginTransaction();
		try
		{
			run.run();

			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "Error transaction ", e);
		}
		finally
		{
			db.endTransaction();
		}
	}
}
