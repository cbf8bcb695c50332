/*
 * Blocks dispatch for employees who are already on another dispatch bill in progress. validate
 * asks the dispatch bill service for in-transit results for the whole batch at once, keyed by
 * employee id. It then reports, per bill, the employee name and the first entry returned for that
 * employee.
 */
package kd.hr.ham.opplugin.validate.disenable;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DispatchProcessValidator extends AbstractHRBizRuleBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(DispatchProcessValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start DispatchProcessValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String opKey = getOperateKey();
        // addNew is true only when the operation key equals "save" exactly; the service receives
        // it to tell that case apart.
        boolean addNew = HRStringUtils.equals(opKey, "save");
        Map<Long, List<String>> dispatchProcess =
                IDispatchBillService.getInstance().validateDispatchInTransit(dataEntities, addNew);
        String transit = ResManager.loadKDString("所选人员“{0}”已经存在于外派单（{1}）中，不可发起外派。",
                "DispatchProcessValidator_1", "hr-ham-opplugin");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynObj = extendedDataEntity.getDataEntity();
            String employeeName = dynObj.getString("bb_em_tid.name");
            long employeeId = dynObj.getLong("bb_em_tid.id");
            // A missing key or an empty list means the employee has no in-transit bill.
            List<String> dispatchProcessRes = dispatchProcess.get(employeeId);
            if (!HRObjectUtils.isEmpty(dispatchProcessRes)) {
                // Only the first string in the list goes into placeholder {1}, even when several
                // are returned.
                this.addErrorMessage(extendedDataEntity,
                        MessageFormat.format(transit, employeeName, dispatchProcessRes.get(0)));
            }
        }
        LOGGER.info("end DispatchProcessValidator validate");
    }

}
