/*
 * Service of the end-of-dispatch bill (ham_dispatchendbill): reads and saves the bills and tells
 * which relations cannot be ended yet.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;

/**
 * 结束外派单服务
 */
public interface IDispatchEndService {

    static IDispatchEndService getInstance() {
        return new DispatchEndServiceImpl();
    }

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject[] bills);

    /**
     * @return 外派任职记录 id -> 该任职审批中的回迁单提示
     */
    Map<Long, List<String>> validateEndDispatchInTransit(ExtendedDataEntity[] entities);
}
