/*
 * Inserts call rows into the imifi_phone table of imifi_1.db through a helper built once at class
 * initialisation. It also defines the column names that IMiFiDatabaseHelper uses to create that
 * table.
 */
package net.taltania.imifi.util.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.model.IMiFi_Phone;

public class IMIFI_PHONE {
	
	public static final String IMIFI_PHONE_PHONE_NUM="phone_num";
	public static final String IMIFI_PHONE_IS_CALL_IN="is_call_in";
	public static final String IMIFI_PHONE_DATA_TIME="data_time";
	public static final String IMIFI_PHONE_TALK_TIME="talk_time";
	
	private static final IMiFiDatabaseHelper helper=new IMiFiDatabaseHelper(MyApplication.getInstance());
	
	/**
	 * Every column is NOT NULL, so putting an explicit null for any field makes insert return -1
	 * instead of adding a row. The is_call_in default applies only when that column is omitted.
	 */
	public static void AddnewPhone(IMiFi_Phone imifi_phone){
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put(IMIFI_PHONE_PHONE_NUM, imifi_phone.getPhone_num());
		values.put(IMIFI_PHONE_IS_CALL_IN, imifi_phone.getIs_call_in());
		values.put(IMIFI_PHONE_DATA_TIME, imifi_phone.getData_time());
		values.put(IMIFI_PHONE_TALK_TIME, imifi_phone.getTalk_time());
		db.insert(IMiFiDatabaseHelper.IMIFI_PHONE_TABLE_NAME, null, values);
		
	}
	
	/**
	 * 查询所有通话记录
	 */
	public static void getALLPhoneRecord(){
		helper.getReadableDatabase();
	}
	

}
