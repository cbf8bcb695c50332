/*
 * The dispatch information change bill service over the store.
 */
package kd.hr.ham.business.domain.dispatch.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 外派信息变更单服务实现
 */
public class DispatchChangeServiceImpl implements IDispatchChangeService {

    @Override
    public void save(DynamicObject[] bills) {
        // Saves the bills as given, without changing any status.
        SaveServiceHelper.save(bills);
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        // Loads from ham_dispatchinfochg with the caller's select and filters.
        return BusinessDataServiceHelper.load("ham_dispatchinfochg", select, filters);
    }
}
