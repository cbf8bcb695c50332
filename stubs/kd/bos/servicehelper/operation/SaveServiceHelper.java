/*
 * Stand-in for the platform's save service over the in-memory store: a row whose id is not stored
 * yet is inserted; on a stored row only the properties set since it was loaded are written.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            String form = row.getDataEntityType().getName();
            Map<Object, DynamicObject> table =
                BusinessDataServiceHelper.table(EntityMetadataCache.getDataEntityType(form).getTableName());
            DynamicObject stored = table.get(row.getPkValue());
            if (stored == null) {
                row.takeChangedProperties();
                table.put(row.getPkValue(), row.copy(row.getDataEntityType()));
            } else {
                DynamicObject copy = row.copy(row.getDataEntityType());
                row.takeChangedProperties().forEach(name -> stored.getValues().put(name, copy.getValues().get(name)));
            }
        }
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }
}
