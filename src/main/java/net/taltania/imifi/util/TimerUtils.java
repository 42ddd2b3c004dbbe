package net.taltania.imifi.util;

/** The running time of a call. */
public class TimerUtils {

	/** Seconds as "mm:ss", or "HH:mm:ss" from an hour on. */
	public static String secToTime(int time) {
		int hour = time / 3600;
		int minute = time % 3600 / 60;
		int second = time % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}
}
