/* Stand-in for the HR platform's date parsing helper (yyyy-MM-dd). */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * @return the yyyy-MM-dd text as a date at 00:00; null for blank text
     */
    public static Date stringToDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
