/*
 * Checks each dispatch bill's position information against standard position information by
 * passing the bill to the dispatch bill service. Every bill is checked on its own.
 */
package kd.hr.ham.opplugin.validate.disenable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 外派单岗位信息与标准岗位信息校验
 */
public class DispatchPosAndStdPosValidator extends AbstractHRBizRuleBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Both the wrapper and its data entity are passed, so the service has the bill and its
            // row context.
            String errorMsg = IDispatchBillService.getInstance().validatePosAndStdPos(extendedDataEntity, dataEntity);
            // Any non-empty message becomes an error on that bill.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
