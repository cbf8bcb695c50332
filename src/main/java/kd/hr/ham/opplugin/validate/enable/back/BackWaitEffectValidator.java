/*
 * Blocks a repeated dispatch return when the staff member already has a pending end.
 * IDispatchBackBillService.waitEffectValidator is called once for the whole batch, and it maps
 * each "bb_po_tid.id" to a text. That text fills the second placeholder of the error shown for the
 * matching entity.
 */
package kd.hr.ham.opplugin.validate.enable.back;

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
 * @Description 派返等待生效校验器
 */
public class BackWaitEffectValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BackWaitEffectValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start BackWaitEffectValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The batch call must return a map keyed by the same "bb_po_tid.id" value that the loop
        // reads from each entity.
        Map<Long, String> processRes = IDispatchBackBillService.getInstance()
            .waitEffectValidator(dataEntities);
        // The template is loaded once and reused. %1$s is the employee name and %2$s is the value
        // the service returned for that entity.
        String messageTemplate = ResManager.loadKDString(
            // "所选人员“%1$s”将于”%2$s“结束外派，无需重复操作。"
            "所选人员“%1$s”将于”%2$s“结束外派，无需重复操作。", "BackWaitEffectValidator_0",
            "hr-ham-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            String employeeName = dynObj.getString("bb_em_tid.name");
            long empPosOrgRelId = dynObj.getLong("bb_po_tid.id");
            String pendingEndDate = processRes.get(empPosOrgRelId);
            // A missing or empty map value means nothing is pending, so the entity passes.
            if (HRObjectUtils.isEmpty(pendingEndDate)) {
                continue;
            }
            addErrorMessage(dataEntity,
                String.format(Locale.ROOT, messageTemplate, employeeName, pendingEndDate));
        }
        LOGGER.info("end BackWaitEffectValidator validate");
    }
}
