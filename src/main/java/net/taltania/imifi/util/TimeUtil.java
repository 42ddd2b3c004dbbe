package net.taltania.imifi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates shown by the screens and timestamps sent to the web service. Timestamps are milliseconds
 * since the epoch, as Calendar.getTimeInMillis() gives them.
 */
public class TimeUtil {

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static long parse(String pattern, String time) {
		try {
			return new SimpleDateFormat(pattern).parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** The day, as the reservation and flux screens show it: 2016年05月01日. */
	public static String TimeStamp2Date(long time) {
		return format("yyyy年MM月dd日", time);
	}

	/** Day and time of orders, bills and reservations: 2016-05-01 08:30. */
	public static String TimeStamp2Date2(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	/** Short day of a flux period: 2016.05.01. */
	public static String TimeStamp2Date3(long time) {
		return format("yyyy.MM.dd", time);
	}

	/** The month above a calendar: 2016年05月. */
	public static String TimeStamp2Date4(long time) {
		return format("yyyy年MM月", time);
	}

	/** Day of packages, activities and SIM boxes: 2016-05-01. */
	public static String TimeStamp2Date5(long time) {
		return format("yyyy-MM-dd", time);
	}

	/** The day as the date pickers write it: 2016-05-01. */
	public static String formatDateL(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" to a timestamp, as text. */
	public static String getTime2(String time) {
		String pattern = time.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		return String.valueOf(parse(pattern, time));
	}

	/** "yyyy-MM-dd  HH:mm:ss" (two spaces, as the preset ranges build it) to a timestamp, as text. */
	public static String getTime3(String time) {
		return String.valueOf(parse("yyyy-MM-dd  HH:mm:ss", time));
	}

	/** "yyyy年MM月dd日" to a timestamp; 0 for text that is no such date. */
	public static long getTime4(String time) {
		return parse("yyyy年MM月dd日", time);
	}

	/** "yyyy-MM-dd  HH:mm:ss" (two spaces) to a timestamp. */
	public static long getTime5(String time) {
		return parse("yyyy-MM-dd  HH:mm:ss", time);
	}

	/** "yyyy-MM-dd" to a timestamp. */
	public static long getTime6(String time) {
		return parse("yyyy-MM-dd", time);
	}

	/** Whole days from start to end, both "yyyy-MM-dd". */
	public static int daysBetween(String start, String end) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long begin = sdf.parse(start).getTime();
		long finish = sdf.parse(end).getTime();
		return (int) Math.round((finish - begin) / (1000.0 * 3600 * 24));
	}
}
