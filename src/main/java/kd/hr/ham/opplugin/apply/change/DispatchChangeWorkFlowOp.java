/*
 * Workflow-driven operation on the dispatch change bill. It loads all ham_dispatchinfochg fields
 * plus errmsg_tag. After the operation transaction has run, and only for the workflow audit-pass
 * operation, it hands the bills to DispatchChangeEffectService so the change takes effect.
 */
package kd.hr.ham.opplugin.apply.change;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.infrascture.client.service.DispatchChangeEffectService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

public final class DispatchChangeWorkFlowOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(DispatchChangeWorkFlowOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        final MainEntityType dataEntityType =  EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");

        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        args.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
        // errmsg_tag is requested on top of the entity's own field list so it is present on the
        // loaded bills.
        args.getFieldKeys().add("errmsg_tag");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs afterOperationArgs) {
        LOG.info("DispatchChangeWorkFlowOp afterExecuteOperationTransaction");
        super.afterExecuteOperationTransaction(afterOperationArgs);
        // handlePass runs after the base class's post-transaction handling, so the effect step
        // sees bills that have already been through the operation.
        this.handlePass(afterOperationArgs);
    }

    private void handlePass(AfterOperationArgs afterOperationArgs) {
        LOG.info("DispatchChangeWorkFlowOp handlePass: {}", afterOperationArgs.getOperationKey());
        // Any operation key other than wfauditpass routed to this plugin returns here without side
        // effects, so the effect runs only on approval.
        if (!HRStringUtils.equals(afterOperationArgs.getOperationKey(),"wfauditpass")) {
            return;
        }
        DynamicObject[] dynamicObjects = afterOperationArgs.getDataEntities();

        // The whole batch goes to the effect service in one call, not bill by bill.
        DispatchChangeEffectService.getInstance().executeEffect(dynamicObjects);
    }
}
