/* Stand-in for the HR platform's employee application service: reads hrpi_employee in the store. */
package kd.hrmp.hrpi.business.application.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EmployeeApplicationServiceImpl implements IEmployeeApplicationService {

    @Override
    public Map<Long, Boolean> checkEmployeeIsHired(Set<Long> employeeIds) {
        Map<Long, Boolean> result = new HashMap<>();
        employeeIds.forEach(id -> result.put(id, Boolean.FALSE));
        for (DynamicObject employee : BusinessDataServiceHelper.load("hrpi_employee", "id,ishired",
                new QFilter[]{new QFilter("id", "in", employeeIds)})) {
            result.put(employee.getLong("id"), employee.getBoolean("ishired"));
        }
        return result;
    }
}
