/*
 * The person data client over CommonRepository.
 */
package kd.hr.ham.business.infrascture.client.service.hrpi;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;

/**
 * 外派人员信息服务实现
 */
public class DispatchHRPIServiceImpl implements IDispatchHRPIService {

    @Override
    public Map<Long, DynamicObject> getDispatchInfos(QFilter[] filters) {
        // Rows of hrpi_dispatchinfo are keyed by employee id. When one employee has several rows,
        // the merge keeps the one whose startdate is strictly later: with starts on day 1 and day
        // 5, the day-5 row wins. On equal starts, the row met first stays.
        return Arrays.stream(CommonRepository.query("hrpi_dispatchinfo", "id,employee,startdate,enddate", filters))
            .collect(Collectors.toMap(info -> info.getLong("employee"), info -> info,
                (first, other) -> other.getDate("startdate").after(first.getDate("startdate")) ? other : first));
    }

    @Override
    public DynamicObject[] searchEmpposorgrel(String select, QFilter[] filters) {
        return CommonRepository.query("hrpi_empposorgrel", select, filters);
    }
}
