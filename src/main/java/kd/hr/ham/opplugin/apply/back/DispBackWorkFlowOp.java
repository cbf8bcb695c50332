/*
 * Handles the dispatch-back bill ("ham_dispback") after its workflow approval operations finish.
 * onPreparePropertys loads every field of the entity, so the bills can be saved again or handed to
 * the effect service complete. afterExecuteOperationTransaction calls the rejection handler and
 * then the approval handler. Each handler checks the operation key and returns early unless it
 * matches, so at most one of them acts on a given call. On rejection all bills are marked not
 * passed and discarded, then saved. On approval the back-move effect runs on each bill whose end
 * date has already passed.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.ham.business.infrascture.client.service.DispatchBackEffectService;
import kd.hr.ham.common.dispatch.constants.operate.DispBackOpCode;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * @Description:回迁单工作流完成监听服务类
 */
public final class DispBackWorkFlowOp extends HRCoreBaseBillOp implements DispBackOpCode {
    private static final Log LOG = LogFactory.getLog(DispBackWorkFlowOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // 接入工作流节点时，需要加入此默认字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        args.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
        //设置业务事务开关
        args.getFieldKeys().add("errmsg_tag");
    }

    /**
     * 操作事务后操作，处理审批驳回与审批通过。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs afterOperationArgs) {
        LOG.info("DispBackWorkFlowOp afterExecuteOperationTransaction");
        // The base class handling runs first, and both handlers run only after it.
        super.afterExecuteOperationTransaction(afterOperationArgs);
        String operationKey = afterOperationArgs.getOperationKey();
        DynamicObject[] dynamicObjects = afterOperationArgs.getDataEntities();
        //审批驳回，单据状态置为审批不通过，回迁状态置为已废弃。
        handleAfterAuditNotPass(dynamicObjects, operationKey);
        //审批通过，到期日期小于当前日期，执行回迁。
        handlePass(afterOperationArgs);
    }

    /**
     * 审批通过之后，到期日期小于当前日期，执行回迁
     */
    private void handlePass(AfterOperationArgs afterOperationArgs) {
        LOG.info("DispBackWorkFlowOp handlePass: {}", afterOperationArgs.getOperationKey());
        // Only the "wfauditpass" key passes this check; every other operation key bound to this
        // plugin returns here without side effects.
        if (!HRStringUtils.equals(afterOperationArgs.getOperationKey(), "wfauditpass")) {
            return;
        }
        // Each bill's own enddate decides, so only the bills that have already ended go to
        // executeEffect.
        final DynamicObject[] dynamicObjects = Arrays.stream(afterOperationArgs.getDataEntities()).filter(bill -> {
            final Date endDate = bill.getDate("enddate");
            // The comparison with the current time is delegated to DispatchDateUtils.isBeforeNow;
            // when it is false, approval changes nothing for that bill here.
            final boolean beforeNow = DispatchDateUtils.isBeforeNow(endDate);
            LOG.info("DispBackWorkFlowOp beforeNow:{}, endDate:{}, backId:{}", beforeNow, endDate, bill.getLong("id"));
            return beforeNow;
        }).toArray(DynamicObject[]::new);
        // 调用回迁操作
        DispatchBackEffectService.getInstance().executeEffect(dynamicObjects);
    }

    /**
     * 审批驳回之后，单据状态为审批不通过、回迁状态为已废弃，再次单据保存
     */
    private void handleAfterAuditNotPass(DynamicObject[] dynamicObjects, String operationKey) {
        // Only "wfauditnotpass" continues; for the approval key this handler is a no-op.
        if (!HRStringUtils.equals(operationKey, "wfauditnotpass")) {
            return;
        }
        // Every bill in the batch gets the same pair of codes: the bill status becomes not passed
        // and the back status becomes discarded.
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObjects[i].set("billstatus", BillStatusEnum.STATUS_NO_PASS.getCode());
            dynamicObjects[i].set("backstatus", DispatchBackStatusEnum.DISCARD.getCode());
        }
        // These fields are set in the after-transaction hook, so this explicit save is what writes
        // them to storage.
        IDispatchBackBillService.getInstance().save(dynamicObjects);
    }
}
