/*
 * Stand-in for the platform's data service: an in-memory store, for one process, of the rows of
 * each table. Loads give copies typed as the form asked for; the host part (the example and the
 * tests) puts rows in through SaveServiceHelper and empties the store with clear().
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private BusinessDataServiceHelper() {
    }

    /**
     * 读取表单所在表中满足全部条件的行的副本；select 不生效，返回整行
     */
    public static DynamicObject[] load(String form, String select, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        return table(type.getTableName()).values().stream()
            .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row)))
            .map(row -> row.copy(type)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String form) {
        DynamicObject[] rows = load(form, "id", new QFilter[] {new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String form) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(form));
        object.set("id", IDS.incrementAndGet());
        return object;
    }

    public static void clear() {
        TABLES.clear();
    }

    /**
     * 存储用：表单所在表的行，按主键
     */
    public static Map<Object, DynamicObject> table(String tableName) {
        return TABLES.computeIfAbsent(tableName, name -> new LinkedHashMap<>());
    }
}
