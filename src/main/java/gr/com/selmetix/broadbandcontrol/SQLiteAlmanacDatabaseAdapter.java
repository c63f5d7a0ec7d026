package gr.com.selmetix.broadbandcontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Owns the traffic database that DBManager reads and writes. The table is created when the
 * database is first opened. There is one instance per database name.
 */
public class SQLiteAlmanacDatabaseAdapter extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static HashMap<String, SQLiteAlmanacDatabaseAdapter> instances = new HashMap<String, SQLiteAlmanacDatabaseAdapter>();

	private SQLiteAlmanacDatabaseAdapter(Context context, String name) {
		super(context.getApplicationContext(), name, null, DATABASE_VERSION);
	}

	public static synchronized SQLiteAlmanacDatabaseAdapter getInstance(Context context, String name) {
		SQLiteAlmanacDatabaseAdapter adapter = instances.get(name);
		if (adapter == null) {
			adapter = new SQLiteAlmanacDatabaseAdapter(context, name);
			instances.put(name, adapter);
		}
		return adapter;
	}

	/**
	 * Opens the database, creating it and its table on the first call.
	 */
	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dates are "yyyy-MM-dd"; type is 0 mobile, 1 roaming, 2 Wi-Fi.
		db.execSQL("CREATE TABLE " + DBManager.TRAFFIC_TABLE_NAME + " ("
				+ DBManager.TRAFFIC_TABLE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBManager.TRAFFIC_TABLE_ROW_DATE + " TEXT, "
				+ DBManager.TRAFFIC_TABLE_ROW_AMOUNT + " REAL, "
				+ DBManager.TRAFFIC_TABLE_ROW_TYPE + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
