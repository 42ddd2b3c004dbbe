/*
 * Defines a second SQLite file, imifi_1.db, separate from DBHelper's imifi.db. On first creation
 * it builds call and message tables whose names match DBHelper's but whose columns differ and
 * include no _id key.
 */
package net.taltania.imifi.util.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IMiFiDatabaseHelper extends SQLiteOpenHelper{
	
	private static final String IMIFIDATABASE_NAME="imifi_1.db";
	private static final int IMIFIDATABASE_NEW_VERSION=1;
	
	public static final String IMIFI_PHONE_TABLE_NAME="imifi_phone";
	public static final String IMIFI_MESSGAE_TABLE_NAME="imifi_message";
	
	public IMiFiDatabaseHelper(Context context) {
		super(context, IMIFIDATABASE_NAME, null,IMIFIDATABASE_NEW_VERSION);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// The phone columns come from IMIFI_PHONE's constants, so renaming one there changes this
		// schema. The plain create table is fine here because onCreate runs only for a new file.
		String imifi_phone_sql="create table "+IMIFI_PHONE_TABLE_NAME+
				"( "+IMIFI_PHONE.IMIFI_PHONE_PHONE_NUM+" varchar(20) not null,"+
				IMIFI_PHONE.IMIFI_PHONE_IS_CALL_IN+" int(1) not null default(0),"+
				IMIFI_PHONE.IMIFI_PHONE_DATA_TIME+" varchar(15) not null ,"+
				IMIFI_PHONE.IMIFI_PHONE_TALK_TIME+" varchar(15) not null)";
		
		String imifi_message_sql="create table "+IMIFI_MESSGAE_TABLE_NAME+
				" ( "+"phone_num varchar(20) not null,"+
				"data_time varchar(15) not null,"+
				"content text)";
		
		db.execSQL(imifi_phone_sql);
		db.execSQL(imifi_message_sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
