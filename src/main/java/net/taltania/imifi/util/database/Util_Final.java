/*
 * Names the database file and the two tables that DBHelper and DBManager use.
 */
package net.taltania.imifi.util.database;

//定义数据库相关常量
public class Util_Final {

    public static final String DBNAME = "imifi.db";

    public static final String TABLE_PHONE = "imifi_phone";

    public static final String TABLE_MESSAGE = "imifi_message";

}
