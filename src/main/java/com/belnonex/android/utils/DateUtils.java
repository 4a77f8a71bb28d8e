/*
 * Static date helpers: formatting and parsing with the SimpleDateFormat patterns defined here, and
 * counting calendar days between two timestamps in the device time zone.
 */
package com.belnonex.android.utils;

import com.belnonex.android.managers.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	/**
	 * M prints the month without padding, while dd pads the day to two digits.
	 */
	public static final String DATE_FORMAT_ORDER_REQUEST = "yyyy-M-dd";
	public static final String DATE_FORMAT_ORDER_REQUEST_FULL = "yyyy-M-dd HH:mm:ss";
	public static final String DATE_FORMAT_ORDER_VIEW = "dd MMMM yyyy";
	public static final String DATE_FORMAT_ORDER_LIST_VIEW = "dd MMMM yyyy HH:mm";
	public static final String DATE_FORMAT_GA = "yy-MM-dd";
	/**
	 * Offsets for java.util.Date, whose year counts from 1900 and whose months start at 0.
	 */
	public static final int DATE_YEAR_CORRECTOR = 1900;
	public static final int DATE_MONTH_CORRECTOR = 1;
	
	public static final long MS_IN_MINUTE = 60000L;
	public static final long MS_IN_HOUR = MS_IN_MINUTE * 60L;

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	public static String formatToString(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}
	
	/**
	 * Returns null, after logging, when the text does not match the pattern; no exception reaches
	 * the caller.
	 */
	public static Date getFromString(String date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date parsedDate = null;
		try {
			parsedDate = df.parse(date);
		} catch (ParseException e) {
			Logger.traceException("DateUtils", "getFromString() date = " + date + " format = " + format, e);
		}
		return parsedDate;
	}
	
	/**
	 * Both timestamps are truncated to local midnight before subtracting, and the absolute value
	 * makes argument order irrelevant. For example, 23:00 one day and 01:00 the next are two hours
	 * apart but give 1.
	 */
	public static int getDeltaDay(long timeStamp1, long timeStamp2) {
		Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeStamp2);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    	long today = calendar.getTimeInMillis();

    	calendar.setTimeInMillis(timeStamp1);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    	long deliveryDate = calendar.getTimeInMillis();
    	// Rounded, since a day across a daylight-saving change is 23 or 25 hours long.
    	long deltaDays = Math.round((double) ((deliveryDate) - today) / (MS_IN_HOUR * 24));
    	return Math.abs((int)deltaDays);
	}
	
	public static String toString(long time) {
		return formatToString(new Date(time), DATE_FORMAT_ORDER_VIEW);
	}
	
	
}
