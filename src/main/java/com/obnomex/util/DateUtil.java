/*
 * Provides calendar helpers around GMT. daysBetween counts the calendar days between two
 * calendars, and the other methods create GMT calendars or move times to midnight.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Loads the GMT time zone data once up front, so the first date parsing does not pay for it.
     */
    public static void init() {
        newGmtCalendar();
    }
    
    /**
     * Argument order does not matter, and only the date parts count, each read in its calendar's
     * own time zone. Across years it adds the rest of d1's year, d2's day of year and the length
     * of each whole year in between. For example, going from day 364 of a 365-day year to day 2 of
     * the next year gives 1 + 2 = 3.
     */
    public static int daysBetween(Calendar d1, Calendar d2) {
        if (d1.after(d2)) {
            final Calendar temp = d1;
            d1 = d2;
            d2 = temp;
        }
        
        int d1Year = d1.get(Calendar.YEAR);
        int d2Year = d2.get(Calendar.YEAR);
        
        if (d2Year == d1Year)
            return (d2.get(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR));                
                         
        int dayCount = (d1.getActualMaximum(Calendar.DAY_OF_YEAR) - d1.get(Calendar.DAY_OF_YEAR)) + 
                        d2.get(Calendar.DAY_OF_YEAR);
        
        if (d2Year == d1Year + 1) return dayCount;
        
        // Each year in between is measured from its 1 January, so leap years add 366.
        Calendar temp = newGmtCalendar();
        for (int y = d1Year + 1; y < d2Year; y++) {
            temp.set(y, Calendar.JANUARY, 1);
            dayCount += temp.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        
        return dayCount;       
    }
    
    public static Calendar newGmtCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Changes and returns the same calendar, keeping its own time zone.
     */
    public static Calendar clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
       
    /**
     * Unlike clearTimeOfDay, this truncates in GMT and leaves the input untouched.
     */
    public static Date startOfDay(Date date) {
        Calendar cal = newGmtCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
