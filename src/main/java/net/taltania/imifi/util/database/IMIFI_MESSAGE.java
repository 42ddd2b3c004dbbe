/*
 * Holds column-name constants for a message table, plus a helper over imifi_1.db that is built
 * once when the class is first initialised.
 */
package net.taltania.imifi.util.database;

import net.taltania.imifi.MyApplication;

public class IMIFI_MESSAGE {
	
	public static final String IMIFI_MESSAGE_ID="id";
	public static final String IMIFI_MESSAGE_PHONE_NUM="phone_num";
	public static final String IMIFI_MESSAGE_DATA_TIME="data_time";
	public static final String IMIFI_MESSAGE_CONTENT="content";
	private static final IMiFiDatabaseHelper helper=new IMiFiDatabaseHelper(MyApplication.getInstance());
	
	public void addMessage(){
	}

}
