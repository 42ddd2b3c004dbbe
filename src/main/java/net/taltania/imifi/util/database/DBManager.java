/*
 * Reads and writes SMS and call rows in the imifi.db tables built by DBHelper, through one
 * writable handle that the constructor opens and closeDB closes. Inserts copy model getters into
 * ContentValues inside a transaction, so a list insert commits all of its rows or none. Queries
 * bind values as ? arguments, build a fresh model object for each cursor row and close the cursor
 * after the loop. They return an empty list, not null, when nothing matches. Some queries reduce
 * results to one record per number: by a per-address subquery, by filtering in Java, or by GROUP
 * BY.
 */
package net.taltania.imifi.util.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.model.CallRecord;
import net.taltania.imifi.model.SMSMessage;

/**
 * sqlite数据库增删改查操作类
 */
public class DBManager {
	private SQLiteDatabase db;
	private DBHelper helper;

	public DBManager(Context context) {
		helper = DBHelper.getDBHelpInstance(context);
		// Opening for writing creates the file and runs DBHelper.onCreate on first use. Every
		// manager shares that one helper.
		db = helper.getWritableDatabase();
	}

	/**
	 * 增加数据 --imifi_message
	 */
	public void insertOneMessage(SMSMessage smsMessages) {

		// setTransactionSuccessful is reached only if the insert does not throw. endTransaction in
		// finally then commits, or rolls back when an exception escaped.
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", smsMessages.getPerson());
			cv.put("address", smsMessages.getAddress());
			cv.put("body", smsMessages.getBody());
			cv.put("date", smsMessages.getDate());
			cv.put("type", smsMessages.getType());
			db.insert(Util_Final.TABLE_MESSAGE, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}


	/**
	 * 增加数据列表  --imifi_message
	 */
	public void insertMessage(List<SMSMessage> smsMessages) {
		// One transaction covers the whole list, so an exception on any row rolls back the rows
		// already inserted. An empty list commits nothing.
		db.beginTransaction();
		try {
			for (SMSMessage m : smsMessages) {
				ContentValues cv = new ContentValues();
				cv.put("name", m.getPerson());
				cv.put("address", m.getAddress());
				cv.put("body", m.getBody());
				cv.put("date", m.getDate());
				cv.put("type", m.getType());
				db.insert(Util_Final.TABLE_MESSAGE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 增加数据 --imifi_phone
	 */
	public void insertOnePhone(CallRecord callRecords) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", callRecords.getName());
			// The call's number is stored in the address column, which the delete and query
			// methods match on. Duration goes into a VARCHAR column and is read back with getLong.
			cv.put("address", callRecords.getNumber());
			cv.put("duration", callRecords.getDuration());
			cv.put("time", callRecords.getTime());
			cv.put("type", callRecords.getType());
			db.insert(Util_Final.TABLE_PHONE, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
    /**
	 * 增加数据列表  --imifi_phone
	 */
	public void insertPhone(List<CallRecord> callRecords) {
		db.beginTransaction();
		try {
			for (CallRecord c : callRecords) {
				ContentValues cv = new ContentValues();
				cv.put("name", c.getName());
				cv.put("address", c.getNumber());
				cv.put("duration", c.getDuration());
				cv.put("time", c.getTime());
				cv.put("type", c.getType());
				db.insert(Util_Final.TABLE_PHONE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 根据号码删除数据  - imifi_phone
	 */
	public int deleteCallRecordAsAddress(String[] address) {
		// The array fills the single ? placeholder, so it should hold exactly one number. The
		// result is the count of deleted rows, 0 when none match.
		int code = db.delete(Util_Final.TABLE_PHONE, "address" + "= ?", address);
		return code;
	}

	/**
	 * 根据号码删除数据  - imifi_message
	 */
	public int deleteSMSAsAddress(String[] address) {
		int code = db.delete(Util_Final.TABLE_MESSAGE, "address" + "= ?", address);
		return code;
	}

	/**
	 * 查询数据  - imifi_message
	 */
	public List<SMSMessage> queryMessageAsAddress(String address) {
		// 返回一组数据集合
		List<SMSMessage> smsMessages = new ArrayList<SMSMessage>();
		SMSMessage smsMessage = null;
		// The address match is exact. Because date is a VARCHAR column, ASC orders by text, so
		// "10" sorts before "9".
		String sql = "select * from " + Util_Final.TABLE_MESSAGE + " where "
				+ "address" + " = ? ORDER BY date ASC";
		// 参1 : sql语句 参2 : sql语句中占位符的值
		Cursor cs = db.rawQuery(sql, new String[] {address});
		if(cs != null) {
			while(cs.moveToNext()){
				// 创建新的SMSMessage,防止数据重叠
				smsMessage = new SMSMessage();
				smsMessage.setPerson(cs.getString(cs.getColumnIndex("name")));
				smsMessage.setAddress(cs.getString(cs.getColumnIndex("address")));
				smsMessage.setBody(cs.getString(cs.getColumnIndex("body")));
				smsMessage.setDate(cs.getString(cs.getColumnIndex("date")));
				smsMessage.setType(cs.getInt(cs.getColumnIndex("type")));
				smsMessages.add(smsMessage);
			}
			cs.close();
		}
		return smsMessages;
	}

	//查询每个conversation最新的短信记录
	public List<SMSMessage> queryAllMessage() {
		// 返回一组数据集合
		List<SMSMessage> smsMessages = new ArrayList<SMSMessage>();
		SMSMessage smsMessage = null;

		String sqlAddress = "select distinct(" + "address" + ") "
				+ "from " + Util_Final.TABLE_MESSAGE + " ORDER BY date DESC";

		// limit 0,1 skips no rows and returns one: the row with the greatest date text for the
		// bound address.
		String sql = "select * from " + Util_Final.TABLE_MESSAGE + " where "
				+ "address" + " = ? ORDER BY date DESC limit 0,1";

		// 参1 : sql语句 参2 : sql语句中占位符的值
		Cursor csAddress = db.rawQuery(sqlAddress, null);
		// Runs one extra query for each distinct address, so the result holds at most one message
		// per number, in the order the first cursor yields the addresses.
		if(csAddress != null) {//先查询出所有的号码。然后去搜索每个号码的最新的短信
			while(csAddress.moveToNext()){
				String address = csAddress.getString(csAddress.getColumnIndex("address"));
				// A NULL address is skipped because rawQuery does not accept null string
				// arguments.
				if(address != null) {
					Cursor cs = db.rawQuery(sql, new String[]{address});
					if (cs != null) {
						while (cs.moveToNext()) {
							// 创建新的SMSMessage,防止数据重叠
							smsMessage = new SMSMessage();
							smsMessage.setPerson(cs.getString(cs.getColumnIndex("name")));
							smsMessage.setAddress(cs.getString(cs.getColumnIndex("address")));
							smsMessage.setBody(cs.getString(cs.getColumnIndex("body")));
							smsMessage.setDate(cs.getString(cs.getColumnIndex("date")));
							smsMessage.setType(cs.getInt(cs.getColumnIndex("type")));
							smsMessages.add(smsMessage);
						}
						cs.close();
					}
				}
			}
			csAddress.close();
		}
		return smsMessages;
	}

	//查询通话记录
	public List<CallRecord> queryAllByPhone(String phone) {
		// 返回一组数据集合
		List<CallRecord> callRecords = new ArrayList<CallRecord>();
		CallRecord callRecord = null;

		// LIKE with % on both sides matches the number anywhere in address, so "1234" also matches
		// "8612345678". Any % or _ inside phone acts as a wildcard, and a null phone becomes the
		// text "%null%".
		String sql = "SELECT  distinct *  FROM " +
				Util_Final.TABLE_PHONE +
				" WHERE " + "address"
				+ " LIKE ? order by " + "time" + " desc";
		System.out.println("phone:" + phone);
		System.out.println("sql:" + sql);

		// 参1 : sql语句 参2 : sql语句中占位符的值
		Cursor cs = db.rawQuery(sql, new String[] {"%" + phone + "%"});
		if(cs != null) {
			while(cs.moveToNext()){
				// 创建新的CallRecord,防止数据重叠
				callRecord = new CallRecord();
				callRecord.setName(cs.getString(cs.getColumnIndex("name")));
				callRecord.setNumber(cs.getString(cs.getColumnIndex("address")));
				callRecord.setDuration(cs.getLong(cs.getColumnIndex("duration")));
				callRecord.setTime(cs.getString(cs.getColumnIndex("time")));
				callRecord.setType(cs.getString(cs.getColumnIndex("type")));
				callRecords.add(callRecord);
			}
			cs.close();
		}
		return callRecords;
	}

	//查询 去掉重复
	public List<CallRecord> queryAsPhone(String phone) {
		// 返回一组数据集合
		List<CallRecord> callRecords = new ArrayList<CallRecord>();
		CallRecord callRecord = null;

		String sql = "SELECT  distinct *  FROM " +
				Util_Final.TABLE_PHONE +
				" WHERE " + "address"
				+ " LIKE ? order by " + "time" + " desc";

		System.out.println("phone:" + phone);
		System.out.println("sql:" + sql);

		// 参1 : sql语句 参2 : sql语句中占位符的值
		Cursor cs = db.rawQuery(sql, new String[] {"%" + phone + "%"});
		if(cs != null) {
			while(cs.moveToNext()) {
				boolean isAdd = true;
				// 创建新的CallRecord,防止数据重叠
				callRecord = new CallRecord();
				callRecord.setName(cs.getString(cs.getColumnIndex("name")));
				callRecord.setNumber(cs.getString(cs.getColumnIndex("address")));
				callRecord.setDuration(cs.getLong(cs.getColumnIndex("duration")));
				callRecord.setTime(cs.getString(cs.getColumnIndex("time")));
				callRecord.setType(cs.getString(cs.getColumnIndex("type")));

				// Rows arrive newest first, so only the first row seen for a number is kept. For
				// example, rows A@1130, B@1000, A@0900 give [A@1130, B@1000]. TextUtils.equals
				// treats two nulls as equal, so null numbers collapse to one record. Scanning the
				// kept list for every row makes this quadratic in the row count.
				for (CallRecord calls : callRecords) {
					if (TextUtils.equals(calls.getNumber(), callRecord.getNumber())) {
						isAdd = false;
					}
				}
				if (isAdd) {
					callRecords.add(callRecord);
				}
			}
			cs.close();
		}

		return callRecords;
	}

	//查询每个号码最新的通话记录
	public List<CallRecord> queryAllPhone() {
		// 返回一组数据集合
		List<CallRecord> callRecords = new ArrayList<CallRecord>();
		CallRecord callRecord = null;

		// With a single max() aggregate, SQLite takes each group's bare columns from the row that
		// holds the maximum, so name, duration and type belong to the latest call. max compares
		// time as text.
		String sql = "SELECT  distinct * ," +
				"max(" + "time" + ") as 'nowtime' " +
				"FROM " + Util_Final.TABLE_PHONE +
				" group by " + "address" +
				"  order by " + "time" + " desc";

		// 参1 : sql语句 参2 : sql语句中占位符的值
		Cursor cs = db.rawQuery(sql, null);
		if(cs != null) {
			while(cs.moveToNext()){
				// 创建新的CallRecord,防止数据重叠
				callRecord = new CallRecord();
				callRecord.setName(cs.getString(cs.getColumnIndex("name")));
				callRecord.setNumber(cs.getString(cs.getColumnIndex("address")));
				callRecord.setDuration(cs.getLong(cs.getColumnIndex("duration")));
				// nowtime is the max(time) alias, one value per address group.
				callRecord.setTime(cs.getString(cs.getColumnIndex("nowtime")));
				callRecord.setType(cs.getString(cs.getColumnIndex("type")));
				callRecords.add(callRecord);
			}
			cs.close();
		}

		return callRecords;
	}

	// 关闭数据库
	public void closeDB() {
		// Later calls on this manager use a closed handle. A new DBManager reopens the database
		// through the shared helper.
		db.close();
	}

}
