/*
 * Splits a date range into consecutive subscription periods, each starting where the previous one
 * ended. Lengths of 30, 60, 90, 180 and 365 days are mapped to calendar months or a year.
 */
package app.brivetor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.obnomex.util.DateUtil;

public class SubscriptionPeriod {

    public final Date startDate;
    public final Date endDate;

    protected SubscriptionPeriod(Date startDate, Date endDate, int maxSinglePeriodDays, int length_dummy) {

        this.startDate = startDate;
        this.endDate = endDate;

    }

    /**
     * Calendar.add clamps to the end of the month, so January 31 plus 30 gives the last day of
     * February, not March 2.
     */
    private static void addPeriod(Calendar cal, int num){

        // 30,60,90,180,365 or days
        switch (num) {
            case 30:
                cal.add(Calendar.MONTH, 1);
                break;
            case 60:
                cal.add(Calendar.MONTH, 2);
                break;
            case 90:
                cal.add(Calendar.MONTH, 3);
                break;
            case 180:
                cal.add(Calendar.MONTH, 6);
                break;
            case 365:
                cal.add(Calendar.YEAR, 1);
                break;
            default:
                cal.add(Calendar.DAY_OF_YEAR, num);
        }

    }

    public static List<SubscriptionPeriod> splitIntoPeriods(Date startDate, Date endDate, int maxSinglePeriodDays){

        List<SubscriptionPeriod> result = new ArrayList<>();

        Calendar startTime = Calendar.getInstance(Locale.US);
        startTime.setTime(startDate);
        Calendar endTime = Calendar.getInstance(Locale.US);

        // The loop runs while the start is not after endDate, so the last period may end past
        // endDate. For example, January 1 to February 15 with 30 yields January 1 to February 1
        // and February 1 to March 1.
        while(startTime.getTimeInMillis() <= endDate.getTime()){

            endTime.setTime(startTime.getTime());
            addPeriod(endTime, maxSinglePeriodDays);
            SubscriptionPeriod p = new SubscriptionPeriod(startTime.getTime(), endTime.getTime(), DateUtil.daysBetween(startTime, endTime), 0);
            result.add(p);
            // re-init start
            startTime.setTime(endTime.getTime());

        }

        return result;

    }


}
