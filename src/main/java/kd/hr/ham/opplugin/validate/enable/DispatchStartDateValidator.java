/*
 * Runs the dispatch bill service's start-date check on each bill and records any message it
 * returns as an error. The only decision made here is the mode string passed along with the entity
 * and the operation key. Dispatch-out bills whose disoutinorder is in-first ("1") pass "1". Every
 * other dispatch-out bill, and every bill of any other form, passes "3".
 */
package kd.hr.ham.opplugin.validate.enable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 调入/外派单开始日期校验器
 */
public class DispatchStartDateValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(DispatchStartDateValidator.class);

    public void validate() {
        LOGGER.info("start DispatchStartDateValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String order = dataEntity.getString("disoutinorder");
            // The entity type name tells which form the bill belongs to; it is compared with the
            // dispatch-out page key.
            String formId = dataEntity.getDynamicObjectType().getName();
            String errorMsg;
            if (DispatchPageTypeEnum.DISPATCH_OUT.getPageKey().equals(formId)) {
                if (HRStringUtils.equals(order, DispatchOrderEnum.IN_2_OUT.getOrder())) {
                    errorMsg = IDispatchBillService.getInstance().validateStartDate(extendedDataEntity, "1", operateKey);
                } else {
                    errorMsg = IDispatchBillService.getInstance().validateStartDate(extendedDataEntity, "3", operateKey);
                }
            } else {
                errorMsg = IDispatchBillService.getInstance().validateStartDate(extendedDataEntity, "3", operateKey);
            }
            // A null result means the check passed, so no error is added for that bill.
            if (errorMsg != null) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
        LOGGER.info("end DispatchStartDateValidator validate");
    }


}
