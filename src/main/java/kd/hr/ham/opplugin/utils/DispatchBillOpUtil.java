/*
 * Provides dispatch bill helpers, mainly an inclusive day count between two dates, behind a lazily
 * created singleton.
 */
package kd.hr.ham.opplugin.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.hr.ham.common.dispatch.constants.DispatchBillConstants;
import kd.hr.hbp.common.util.HRObjectUtils;

public class DispatchBillOpUtil implements DispatchBillConstants {

    private DispatchBillOpUtil() {

    }

    /**
     * The holder class is loaded only on the first getInstance call. Class initialization creates
     * the single instance at that point, once.
     */
    private static class DispatchBillOpUtilHolder {
        // 必须是final的单例类实例
        private static final DispatchBillOpUtil INSTANCE = new DispatchBillOpUtil();
    }

    // 静态内部类实现单例
    public static DispatchBillOpUtil getInstance() {
        return DispatchBillOpUtilHolder.INSTANCE;
    }

    public static Long calcDuration(Date start, Date end) {
        if (HRObjectUtils.isEmpty(start) || HRObjectUtils.isEmpty(end)) {
            return 0L;
        }
        LocalDate startLocalDate = LocalDate.from(start.toInstant().atZone(ZoneId.systemDefault()));
        LocalDate endLocalDate = LocalDate.from(end.toInstant().atZone(ZoneId.systemDefault()));
        // Dates become calendar days in the default time zone, so the time of day is ignored. The
        // +1 counts both ends: the same day gives 1, two days apart gives 3, and an end one day
        // before the start gives 0.
        return ChronoUnit.DAYS.between(startLocalDate, endLocalDate) + 1;
    }
}
