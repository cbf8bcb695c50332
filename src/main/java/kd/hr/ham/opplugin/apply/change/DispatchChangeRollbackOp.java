/*
 * Void operation for ham_dispatchinfochg bills. With all fields loaded, each bill in the
 * transaction is set to billstatus stopped and synresult waiting-synchronize. Each bill also gets
 * the reason from the operation variable terminatersn, the current user id and the current time.
 * Unlike the dispatch-back terminate operation, it makes no save call of its own.
 */
package kd.hr.ham.opplugin.apply.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * ham_dispatchinfochg:作废操作
 **/
public final class DispatchChangeRollbackOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchChangeRollbackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 准备字段用于校验
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reason is read once and shared by every bill in the batch.
        String desc = this.getOption().getVariableValue("terminatersn");
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
            // synresult is reset to the waiting code regardless of the bill's earlier sync
            // outcome.
            dynamicObject.set("synresult", SynResultEnum.WAIT_SYNCHRONIZE.getCode());
            dynamicObject.set("terminatersn", desc);
            dynamicObject.set("terminateuser", RequestContext.get().getCurrUserId());
            dynamicObject.set("terminatetime", DispatchDateUtils.now());
        });
        LOGGER.info("end excutePersonChangeNotice cx");
    }

}
