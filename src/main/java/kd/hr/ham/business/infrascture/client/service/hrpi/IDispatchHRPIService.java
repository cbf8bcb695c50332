/*
 * Client of the person data (hrpi) that the dispatch module reads: dispatch infos and employee
 * position relations.
 */
package kd.hr.ham.business.infrascture.client.service.hrpi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 外派人员信息服务
 */
public interface IDispatchHRPIService {

    static IDispatchHRPIService getInstance() {
        return new DispatchHRPIServiceImpl();
    }

    /**
     * @return 人员 id -> 外派信息（hrpi_dispatchinfo）
     */
    Map<Long, DynamicObject> getDispatchInfos(QFilter[] filters);

    /**
     * @return 人员任职（hrpi_empposorgrel）
     */
    DynamicObject[] searchEmpposorgrel(String select, QFilter[] filters);
}
