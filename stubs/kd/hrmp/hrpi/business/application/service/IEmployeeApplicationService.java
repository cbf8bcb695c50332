/* Stand-in for the HR platform's employee application service. */
package kd.hrmp.hrpi.business.application.service;

import java.util.Map;
import java.util.Set;

public interface IEmployeeApplicationService {

    static IEmployeeApplicationService getInstance() {
        return new EmployeeApplicationServiceImpl();
    }

    /** @return for every id asked, whether its hrpi_employee row is hired */
    Map<Long, Boolean> checkEmployeeIsHired(Set<Long> employeeIds);
}
