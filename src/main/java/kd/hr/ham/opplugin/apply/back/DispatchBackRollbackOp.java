/*
 * Terminates dispatch-back bills. Inside the transaction every bill is set to stopped, its back
 * status to discarded, and its sync result back to waiting. Each bill is also stamped with the
 * termination reason, the current user and the current time. The reason comes from the operation
 * option variable "terminatersn", so the caller must pass it with the operation.
 */
package kd.hr.ham.opplugin.apply.back;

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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 兼职-终止回迁
 */
public final class DispatchBackRollbackOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(DispatchBackRollbackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Every entity field is loaded, so the bills keep all their properties while the
        // termination fields are written.
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reason is read once, and the same text is written to every bill in the batch.
        String desc = getOption().getVariableValue("terminatersn");

        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
            dynamicObject.set("backstatus", DispatchBackStatusEnum.DISCARD.getCode());
            // The sync result is reset to waiting whatever it held before, including a previous
            // success.
            dynamicObject.set("synresult", SynResultEnum.WAIT_SYNCHRONIZE.getCode());
            dynamicObject.set("terminatersn", desc);
            // The terminating user is taken from the current request context, not from the bill.
            dynamicObject.set("terminateuser", RequestContext.get().getCurrUserId());
            dynamicObject.set("terminatetime", DispatchDateUtils.now());
        });
        LOGGER.info("end excutePersonChangeNotice cx");
    }

    /**
     * Only delegates to the base class; this plugin adds nothing at the end of the transaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
