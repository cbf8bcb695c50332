/*
 * Stand-in for the HR platform's licence service. It ALWAYS refuses: no key, setting, date or
 * switch makes a person pass.
 */
package kd.hr.hpfs.business.application.service.cert;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class HRCertValidateServiceHelper {

    private HRCertValidateServiceHelper() {
    }

    /**
     * @return by employee id, for each employee found in hrpi_employee: "status" false, "name" and
     *         "number"; an employee not found is left out
     */
    public static Map<Long, Map<String, Object>> checkPersonLicenses(Set<Long> employeeIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject employee : BusinessDataServiceHelper.load("hrpi_employee", "id,name,number",
                new QFilter[]{new QFilter("id", "in", employeeIds)})) {
            Map<String, Object> info = new HashMap<>();
            info.put("status", Boolean.FALSE);
            info.put("name", employee.getString("name"));
            info.put("number", employee.getString("number"));
            result.put(employee.getLong("id"), info);
        }
        return result;
    }
}
