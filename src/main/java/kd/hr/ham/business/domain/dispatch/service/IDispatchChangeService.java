/*
 * Service of the dispatch information change bill (ham_dispatchinfochg): reads and saves the bills.
 */
package kd.hr.ham.business.domain.dispatch.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 外派信息变更单服务
 */
public interface IDispatchChangeService {

    static IDispatchChangeService getInstance() {
        return new DispatchChangeServiceImpl();
    }

    void save(DynamicObject[] bills);

    DynamicObject[] query(String select, QFilter[] filters);
}
