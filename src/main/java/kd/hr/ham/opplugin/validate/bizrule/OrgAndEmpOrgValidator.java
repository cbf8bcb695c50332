/*
 * Checks that each bill's HR management organization matches its employee's organization. A bill
 * whose two IDs differ gets an out-of-scope error.
 */
package kd.hr.ham.opplugin.validate.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class OrgAndEmpOrgValidator extends AbstractHRBizRuleBaseValidator {
    private static final Log LOG = LogFactory.getLog(OrgAndEmpOrgValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            String inStatus = dy.getString("instatus");
            // Bills already in the approved dispatch-in status skip the check entirely.
            if (DispatchInStatusEnum.APPROVED_DISPATCHIN.getCode().equals(inStatus)) {
                continue;
            }
            DynamicObject assignment = dy.getDynamicObject("bb_a_tid");
            // A bill without an assignment in bb_a_tid is only logged at debug level and passes.
            if (assignment == null) {
                LOG.debug("###OrgAndEmpOrgValidator.validate,assignment is null, id:{} ",dy.get("id"));
                continue;
            }
            long empOrgId = dy.getLong("emporg.id");
            long orgId = dy.getLong("org.id");
            // The raw IDs of emporg and org are compared directly. Any difference adds one error
            // message for that bill.
            if (empOrgId != orgId) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("人员不在单据的人事管理组织的管理权限范围内。",
                    "OrgAndEmpOrgValidator_0", "hr-ham-opplugin", new Object[0]));
            }
        }
    }
}
