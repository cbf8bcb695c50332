/*
 * Stand-in for the platform's query filter: conditions joined by and, with the compare types
 * =, in, <, >, <= and >=, matched against objects in memory by the stand-in store.
 */
package kd.bos.orm.query;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>(4);

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    /**
     * 内存中匹配：每个条件都满足
     */
    public boolean test(DynamicObject row) {
        // Conditions are matched here against rows held in memory, whereas the platform's filter
        // is turned into a database query.
        return conditions.stream().allMatch(c -> matches(row.get((String) c[0]), (String) c[1], c[2]));
    }

    private static boolean matches(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "in":
                Collection<?> values = expected instanceof Object[] ? Arrays.asList((Object[]) expected)
                    : (Collection<?>) expected;
                return values.stream().anyMatch(value -> same(actual, value));
            case "<":
                return compare(actual, expected) < 0;
            case ">":
                return compare(actual, expected) > 0;
            case "<=":
                return compare(actual, expected) < 0 || same(actual, expected);
            case ">=":
                return compare(actual, expected) > 0 || same(actual, expected);
            // Any other compare type throws here, unlike the platform's filter, which also takes
            // types such as !=, like and not in.
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return value;
    }

    private static boolean same(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return isTrue(a) == isTrue(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    /**
     * 空值不小于也不大于任何值
     */
    private static int compare(Object actual, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        if (a == null || b == null) {
            return 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
