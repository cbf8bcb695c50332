/*
 * Blocks a dispatch-info change for staff whose dispatch already has a pending end. It reuses the
 * same IDispatchBackBillService.waitEffectValidator batch call that the return flow uses. The map
 * the service returns, keyed by "bb_po_tid.id", decides which entities fail, and the value found
 * is placed into the message.
 */
package kd.hr.ham.opplugin.validate.enable.change;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @Description 变更单结束中校验器
 */
public class ChangeEndingValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(ChangeEndingValidator.class);

    @Override
    public void validate() {
        LOG.info("ChangeEndingValidator.validate start");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // This is the same service method used for dispatch returns. Any rule change in it affects
        // both change bills and return bills.
        Map<Long, String> processRes = IDispatchBackBillService.getInstance()
            .waitEffectValidator(dataEntities);

        // %1$s takes the employee name and %2$s takes the value the service returned.
        String messageTemplate = ResManager.loadKDString(
            // 所选人员“%1$s”将于“%2$s”结束外派，不可发起变更。
            "所选人员“%1$s”将于“%2$s”结束外派，不可发起变更。", "ChangeEndingValidator_0",
            "hr-ham-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            String employeeName = dynObj.getString("bb_em_tid.name");
            long empPosOrgRelId = dynObj.getLong("bb_po_tid.id");
            // The lookup key is "bb_po_tid.id", and entities without a non-empty value are
            // skipped.
            String pendingEndDate = processRes.get(empPosOrgRelId);
            if (HRObjectUtils.isEmpty(pendingEndDate)) {
                continue;
            }
            addErrorMessage(dataEntity,
                String.format(Locale.ROOT, messageTemplate, employeeName, pendingEndDate));
        }
        LOG.info("ChangeEndingValidator.validate end");
    }
}
