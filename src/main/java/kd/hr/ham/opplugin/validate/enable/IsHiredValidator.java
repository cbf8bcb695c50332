/*
 * Blocks applications for employees who are no longer employed. Employee ids from all entities are
 * gathered into a set and sent to the employee application service in one call. The service
 * returns a hired flag per id, and each entity whose flag is false receives the same localized
 * error.
 */
package kd.hr.ham.opplugin.validate.enable;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.service.IEmployeeApplicationService;

/**
 * 在职校验器
 */
public class IsHiredValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(IsHiredValidator.class);

    @Override
    public void validate() {
        LOG.info("IsHiredValidator start!");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> employeeIds;
        // The entity type of the first element decides the id path for the whole batch, so the
        // array must not be empty.
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        boolean dispatchPage = HRStringUtils.equals(entityName, "ham_dispatchin") ||
            HRStringUtils.equals(entityName, "ham_dispatchout");
        if (dispatchPage) {
            // Dispatch-in and dispatch-out bills read the id from bb_em_tid.id, while other
            // entities read bb_po_tid.employee.id. The set removes duplicates, so each employee is
            // checked once.
            employeeIds = Arrays.stream(dataEntities).
                map(dataEntity -> dataEntity.getDataEntity().getLong("bb_em_tid.id")).collect(Collectors.toSet());
        } else {
            employeeIds = Arrays.stream(dataEntities).
                map(dataEntity -> dataEntity.getDataEntity().getLong("bb_po_tid.employee.id")).collect(Collectors.toSet());
        }
        Map<Long, Boolean> isHired = IEmployeeApplicationService.getInstance().checkEmployeeIsHired(employeeIds);
        String message = ResManager.loadKDString("该员工已离职导致无法继续发起申请。",
                "IsHiredValidator_0", "hr-ham-opplugin");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            // Each entity is looked up in the result by the same id path its id was collected from.
            long employeeId = dynObj.getLong(dispatchPage ? "bb_em_tid.id" : "bb_po_tid.employee.id");
            if (!isHired.get(employeeId)) {
                this.addErrorMessage(dataEntity, message);
            }
        }
        LOG.info("IsHiredValidator end!");
    }
}
