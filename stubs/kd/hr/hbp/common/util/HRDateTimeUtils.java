/*
 * Stand-in for the HR platform's date helper; hands on to commons-lang3. A null date gives null or
 * false.
 */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static Date addDays(int days, Date date) {
        return date == null ? null : DateUtils.addDays(date, days);
    }

    public static Date addDay(Date date, long days) {
        return addDays((int) days, date);
    }

    /** @return today at 00:00 */
    public static Date curDate() {
        return truncateDate(new Date());
    }

    /** @return today at 00:00 */
    public static Date getNowDate() {
        return curDate();
    }

    /** @return the date's day at 00:00 */
    public static Date truncateDate(Date date) {
        return date == null ? null : DateUtils.truncate(date, Calendar.DATE);
    }

    /** @return whether a's calendar day is before b's */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && DateUtils.truncatedCompareTo(a, b, Calendar.DATE) < 0;
    }

    /** @return whether a's calendar day is after b's */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && DateUtils.truncatedCompareTo(a, b, Calendar.DATE) > 0;
    }

    public static boolean dayEquals(Date a, Date b) {
        return a != null && b != null && DateUtils.isSameDay(a, b);
    }

    /** @return the date as yyyy-MM-dd */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : DateFormatUtils.format(date, pattern);
    }
}
