// Stand-in for the suite's shared library: UTC time formatting, parsing and conversion.
package edu.pritadex.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import edu.pritadex.commons.ui.Selection;

/**
 * All times are UTC. A long argument is milliseconds since the epoch, a double argument seconds.
 */
public final class TimeFormatter {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private TimeFormatter() {
	}

	private static String pattern(String pattern, long ms) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(UTC);
		return f.format(new Date(ms));
	}

	private static long millis(double seconds) {
		return Math.round(seconds * 1000.0);
	}

	/** Date and time to the millisecond, "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String format(long ms) {
		return pattern("yyyy-MM-dd HH:mm:ss.SSS", ms);
	}

	public static String format(double seconds) {
		return format(millis(seconds));
	}

	/** Date and time to the second, "yyyy-MM-dd HH:mm:ss", the form parseTime reads. */
	public static String formatSeconds(double seconds) {
		return pattern("yyyy-MM-dd HH:mm:ss", millis(seconds));
	}

	/** The date alone, "yyyy-MM-dd". */
	public static String formatDate(long ms) {
		return pattern("yyyy-MM-dd", ms);
	}

	/** The time of day, "HH:mm:ss". */
	public static String formatTime(long ms) {
		return pattern("HH:mm:ss", ms);
	}

	public static String formatTime(double seconds) {
		return formatTime(millis(seconds));
	}

	/** A time window as "start + length s". */
	public static String formatSelection(Selection s) {
		return format(s.getStart()) + " + " + (s.getDuration() / 1000.0) + " s";
	}

	/** Reads "yyyy-MM-dd HH:mm:ss" with optional ".SSS" (UTC). */
	public static Calendar parseTime(String text) throws ParseException {
		String t = text.trim();
		SimpleDateFormat f = new SimpleDateFormat(t.indexOf('.') >= 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(UTC);
		f.setLenient(false);
		Calendar c = toCalendar(0L);
		c.setTime(f.parse(t));
		return c;
	}

	public static Calendar toCalendar(long ms) {
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(ms);
		return c;
	}

	public static double toSeconds(long ms) {
		return ms / 1000.0;
	}

	/** The current time in milliseconds. */
	public static long now() {
		return System.currentTimeMillis();
	}
}
