/* Stand-in for the HR platform's repository helper: the store. */
package kd.sdk.hr.hpfs.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class RepositoryUtils {

    private RepositoryUtils() {
    }

    /** @return the first row of the entity matching the filters, or null */
    public static DynamicObject loadDynamicObject(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "", filters);
        return rows.length == 0 ? null : rows[0];
    }
}
