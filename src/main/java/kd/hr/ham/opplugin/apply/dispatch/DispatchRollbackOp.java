/*
 * Terminates dispatch bills inside the operation transaction. The bill, dispatch, in, out and
 * audit statuses are set to their stopped or suspended codes, and the sync result goes back to
 * waiting. Each bill is also stamped with the termination reason, user and time. The reason comes
 * from the operation variable terminatersn, read once, so every bill in a call gets the same text.
 */
package kd.hr.ham.opplugin.apply.dispatch;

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
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 派遣服务：回退操作
 */
public final class DispatchRollbackOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchInUnSubmitOp.class);

    // 加载派遣单的全部字段
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All ham_dispatch fields are loaded, so the entities carry every field set below.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取终止原因变量值
        String desc = getOption().getVariableValue("terminatersn");

        // No save is called here; the fields are only set on the operation's entities. Both
        // instatus and outstatus take SUSPEND_DISPATCHALL from the in-status enum.
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // 单据状态：已终止
            dynamicObject.set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
            // 派遣状态：已结束
            dynamicObject.set("dispatchstatus", DispatchStatusEnum.STOPED_DISPATCH.getCode());
            // 调入状态：暂停调入
            dynamicObject.set("instatus", DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode());
            // 调出状态：暂停调出
            dynamicObject.set("outstatus", DispatchInStatusEnum.SUSPEND_DISPATCHALL.getCode());
            // 审核状态：已终止
            dynamicObject.set("auditstatus", DispatchAuditStatusEnum.STOPED.getCode());
            // 设置同步结果 ：待同步
            dynamicObject.set("synresult", SynResultEnum.WAIT_SYNCHRONIZE.getCode());
            // 设置终止原因
            dynamicObject.set("terminatersn", desc);
            // 设置终止人：当前操作人
            dynamicObject.set("terminateuser", RequestContext.get().getCurrUserId());
            // 设置终止时间：当前时间
            dynamicObject.set("terminatetime", DispatchDateUtils.now());
        });
        LOGGER.info("end excutePersonChangeNotice cx");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
       // Only delegates to the parent; no work is done after the transaction.
       super.endOperationTransaction(e);
    }

}
