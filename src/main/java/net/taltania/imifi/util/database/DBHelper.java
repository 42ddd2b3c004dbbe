/*
 * Opens the imifi.db SQLite file through one process-wide helper and, when the file is first
 * created, builds a message table and a call table, each keyed by an auto-increment _id. Callers
 * get the helper only through the synchronized factory, which always passes schema version 1.
 */
package net.taltania.imifi.util.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @describe:创建表格、维护
 */
public class DBHelper extends SQLiteOpenHelper {
	private static DBHelper dBhelpInstance = null;

	private DBHelper(Context context, int version) {
		super(context, Util_Final.DBNAME, null, version);

	}

	/**
	 * Synchronized so that concurrent first calls create one instance. The context passed on any
	 * later call is ignored.
	 */
	public static synchronized DBHelper getDBHelpInstance(Context context) {

		if (dBhelpInstance == null) {
			dBhelpInstance = new DBHelper(context, 1);
		}
		return dBhelpInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableMessage(db);
		createTablePhone(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * imifi_message表
	 */
	private void createTableMessage(SQLiteDatabase db) {
		// IF NOT EXISTS lets this statement run against a file that already holds the table
		// without failing.
		String sql = "CREATE TABLE IF NOT EXISTS " + Util_Final.TABLE_MESSAGE
				+ "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, address VARCHAR, body"
				+ " TEXT, date VARCHAR, type INTEGER)";
		db.execSQL(sql);
	}

	/**
	 * imifi_phone表
	 */
	private void createTablePhone(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + Util_Final.TABLE_PHONE
				+ "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, address VARCHAR, duration"
				+ " VARCHAR, time VARCHAR, type VARCHAR)";
		db.execSQL(sql);
	}

}
