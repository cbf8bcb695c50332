/* Stand-in for the HR platform's object helper; hands on to commons-lang3. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * @return true for null, empty text, an empty collection, map or array
     */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
