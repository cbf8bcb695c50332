/*
 * Date helpers of the dispatch module: the current time and comparisons with it.
 */
package kd.hr.ham.common.dispatch.utils;

import java.util.Date;

/**
 * 外派日期工具
 */
public final class DispatchDateUtils {

    private DispatchDateUtils() {
    }

    /**
     * @return 当前时间
     */
    public static Date now() {
        return new Date();
    }

    /**
     * @return true when the date is before now; false for null
     */
    public static boolean isBeforeNow(Date date) {
        return date != null && date.before(now());
    }

    /**
     * @return true when the date is not after now; false for null
     */
    public static boolean isBeforeOrEqualNow(Date date) {
        return date != null && !date.after(now());
    }
}
