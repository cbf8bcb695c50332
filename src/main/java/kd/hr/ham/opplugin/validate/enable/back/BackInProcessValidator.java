/*
 * Blocks a dispatch return for staff who already appear in another return bill.
 * IDispatchBackBillService.inProcessValidator is called once for the whole batch. Each entity is
 * then looked up in the returned map, and an error is raised when a value is found.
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
 * @Description 派返流转中校验器
 */
public class BackInProcessValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BackInProcessValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start BackInProcessValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // One call covers all entities. The map key is matched against each entity's
        // "bb_po_tid.id", and its value fills the second placeholder of the message.
        Map<Long, String> processRes = IDispatchBackBillService.getInstance()
            .inProcessValidator(dataEntities);

        // The template is loaded once, outside the loop. %1$s takes the employee name and %2$s
        // takes the text from the map.
        String transit = ResManager.loadKDString(
            // 所选人员“%1$s”已经存在于派返单（%2$s）中，不可发起派返。
            "所选人员“%1$s”已经存在于派返单（%2$s）中，不可发起派返。", "BackInProcessValidator_0",
            "hr-ham-opplugin", new Object[0]);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            String employeeName = dynObj.getString("bb_em_tid.name");
            // The map is keyed by the employee position relation id "bb_po_tid.id", while the name
            // comes from "bb_em_tid".
            long empPosOrgRelId = dynObj.getLong("bb_po_tid.id");
            String dispatchProcessRes = processRes.get(empPosOrgRelId);
            // Entities with no entry, or with an empty value, pass without a message.
            if (HRObjectUtils.isEmpty(dispatchProcessRes)) {
                continue;
            }
            addErrorMessage(dataEntity,
                String.format(Locale.ROOT, transit, employeeName, dispatchProcessRes));
        }
        LOGGER.info("end BackInProcessValidator validate");
    }
}
