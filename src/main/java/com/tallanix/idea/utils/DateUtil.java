/*
 * Produces the current time, or times relative to now, as text. Each public method builds a Date
 * or Calendar and passes it to one of three private formatters. The output is yyyy/MM/dd HH:mm,
 * yyyy/MM/dd or HH:mm in the default time zone and locale.
 */
package com.tallanix.idea.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	/**
	 * A new SimpleDateFormat is built per call because that class is not thread-safe to share.
	 */
	private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return format.format(date);
    }
	
	private static String formatDateNoTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return format.format(date);
    }

    private static String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }
    
    public static String getCurrentDate() {
        return formatDate(new Date());
    }

    public static String getCurrentTime() {
        return formatTime(new Date());
    }
    
    /**
     * Moves n days from now, with negative n going back, and drops the time of day from the
     * output.
     */
    public static String getEndDate(int n) {
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, n);
        return formatDateNoTime(cal.getTime());
    }
    
    public static String getYesterdayDate() {
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, -1);
        return formatDate(cal.getTime());
    }
    
    public static String getWeekDate() {
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, -7);
        return formatDate(cal.getTime());
    }
    
    /**
     * A month here is exactly 30 days back, not one calendar month.
     */
    public static String getMonthDate() {
    	Calendar cal = Calendar.getInstance();
    	cal.add(Calendar.DAY_OF_MONTH, -30);
        return formatDate(cal.getTime());
    }
    
    /**
     * Clearing the calendar before setting only the year leaves every other field at its start.
     * The result is midnight on January 1 of the current year, formatted as <year>/01/01 00:00.
     */
    public static String getYearDate() {
    	Calendar currCal = Calendar.getInstance();  
    	int currentYear = currCal.get(Calendar.YEAR);
    	Calendar calendar = Calendar.getInstance();
    	calendar.clear();
    	calendar.set(Calendar.YEAR, currentYear);
        return formatDate(calendar.getTime());
    }

}
