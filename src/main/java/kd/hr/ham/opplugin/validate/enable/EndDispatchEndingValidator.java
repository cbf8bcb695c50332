/*
 * Rejects end-dispatch requests for people who already have an end of dispatch waiting to take
 * effect. The dispatch back-bill service checks all entities in one call and returns a map from id
 * to text. That text is placed into the localized message together with the employee name.
 */
package kd.hr.ham.opplugin.validate.enable;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * 校验所选人员是否已有待生效的结束外派
 */
public class EndDispatchEndingValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(EndDispatchEndingValidator.class);

    public void validate() {
        LOGGER.info("start EndDispatchEndingValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<Long, String> processRes = IDispatchBackBillService.getInstance().waitEffectValidator(dataEntities);
        // The template uses positional placeholders: %1$s receives the employee name and %2$s the
        // text from the service result.
        String messageTemplate = ResManager.loadKDString("所选人员“%1$s”将于“%2$s”结束外派，无需重复操作。",
            "EndDispatchEndingValidator_3", "hr-ham-opplugin");
        Set<String> formIdKey = Arrays.stream(dataEntities)
            .map(x -> x.getDataEntity().getDataEntityType().getName())
            .collect(Collectors.toSet());
        String employeeNameKey = "bb_em_tid.name";
        String empPosOrgRelIdKey = "bb_po_tid.id";

        // If any entity in the batch is a ham_dispempposorgrel record, every entity's name and id
        // are read from employee.name and the record's own id. Otherwise the bill paths
        // bb_em_tid.name and bb_po_tid.id are used.
        if (formIdKey.contains("ham_dispempposorgrel")) {
            employeeNameKey = "employee.name";
            empPosOrgRelIdKey = "id";
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            String employeeName = dynObj.getString(employeeNameKey);
            long empPosOrgRelId = dynObj.getLong(empPosOrgRelIdKey);
            // The lookup key is whichever id path was chosen above; a null or empty result adds no
            // error.
            String pendingEndDate = processRes.get(empPosOrgRelId);
            if (!HRObjectUtils.isEmpty(pendingEndDate)) {
                // Locale.ROOT keeps the formatting independent of the server's default locale.
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, messageTemplate, employeeName, pendingEndDate));
            }
        }
        LOGGER.info("end EndDispatchEndingValidator validate");
    }
}
