/* Stand-in for the HR platform's person-data repository: the store. */
package kd.hr.hpfs.business.infrastructure.client.hrpi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CommonRepository {

    private CommonRepository() {
    }

    public static DynamicObject[] query(String entity, String select, QFilter[] filters) {
        // The select list is ignored here, so whole rows come back.
        return BusinessDataServiceHelper.load(entity, select, filters);
    }
}
