// Stand-in for the Kingdee treasury base library's kd.tmc.fbp.common.util.DateUtils: date math on java.util.Date in the JVM's time zone (weeks run Monday to Sunday).
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Day of the week: 0 = Sunday, 1 = Monday ... 6 = Saturday (WeeklySchePeriodCalc tests 0 as Sunday). */
    public static int getCurrWeek(Date date) {
        return cal(date).get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Today at 00:00 (a date without time: an expected date of today is not "before the current date"). */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** Now, with time. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** isStart: the day's start 00:00:00.000; else the day's end 23:59:59.999. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        if (isStart) {
            clearTime(c);
        } else {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
        }
        return c.getTime();
    }

    /** Number of days from start to end, both counted (start = end gives 1; a period start..start+9 gives 10). */
    public static int getDiffDays(Date start, Date end) {
        long ms = truncateDate(end).getTime() - truncateDate(start).getTime();
        return (int) Math.round(ms / (double) TimeUnit.DAYS.toMillis(1)) + 1;
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(c);
        return c.getTime();
    }

    /** The day n days before date (00:00). */
    public static Date getLastDay(Date date, int n) {
        return getNextDay(date, -n);
    }

    public static Date getLastDayOfMonth(Date date) {
        return getMaxMonthDate(date);
    }

    /** The last day of the date's month (00:00). */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        clearTime(c);
        return c.getTime();
    }

    /** The day n days after date (00:00). */
    public static Date getNextDay(Date date, int n) {
        Calendar c = cal(date);
        c.add(Calendar.DAY_OF_MONTH, n);
        clearTime(c);
        return c.getTime();
    }

    /** The date n months later (time kept). */
    public static Date getNextMonth(Date date, int n) {
        Calendar c = cal(date);
        c.add(Calendar.MONTH, n);
        return c.getTime();
    }

    /** The Monday-to-Sunday week of the date: "startDate" (Monday 00:00) and "endDate" (Sunday 00:00). */
    public static Map<String, Object> getWeekDate(Date date) {
        int dow = getCurrWeek(date);
        int sinceMonday = dow == 0 ? 6 : dow - 1;
        Date monday = getNextDay(date, -sinceMonday);
        Map<String, Object> week = new HashMap<>(2);
        week.put("startDate", monday);
        week.put("endDate", getNextDay(monday, 6));
        return week;
    }

    public static int getYear(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** 1 January of the year, 00:00. */
    public static Date getYearFirst(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /** 31 December of the year, 23:59:59.999 (the year's last moment). */
    public static Date getYearLast(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.DECEMBER, 31);
        return getDataFormat(c.getTime(), false);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return truncateDate(a).getTime() == truncateDate(b).getTime();
    }

    /** The date at 00:00. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
