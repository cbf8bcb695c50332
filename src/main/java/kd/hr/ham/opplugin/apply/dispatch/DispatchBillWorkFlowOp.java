/*
 * Handles workflow operations on dispatch bills, which run either out-first (OUT_2_IN) or in-first
 * (IN_2_OUT). Before the transaction, out-first bills whose out-side approval passes get their out
 * organization set. At the end of the transaction, each bill's order and the operation key pick a
 * status-handler key from a lookup table. The handler updates the statuses, the audit status is
 * converted, and all bills are saved. After the transaction, not-pass operations run the no-pass
 * handler again and save. Bills reaching their final pass with a start date not after now are
 * handed to the effect service.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.ham.business.domain.dispatch.handle.DispatchBillStatusHandler;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.business.infrascture.client.service.DispatchEffectService;
import kd.hr.ham.business.utils.StatusHandleUtils;
import kd.hr.ham.common.dispatch.constants.operate.DispatchAuditOpCode;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.ham.opplugin.utils.AuditBillStatusConvert;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * desc: 调入、调出 工作流
 */
public final class DispatchBillWorkFlowOp extends HRCoreBaseBillOp implements DispatchAuditOpCode {

    private static final Log LOG = LogFactory.getLog(DispatchBillWorkFlowOp.class);

    /**
     * Maps (dispatch order, operation key) to the handler key passed to StatusHandleUtils. The
     * sizing arguments are only capacity hints: the table holds two rows of eight operation keys
     * each.
     */
    private static final Table<String,String,String> STATUS_HANDLE_KEY_TABLE = HashBasedTable.create(16,3);
    /**
     * OUT_2_IN and IN_2_OUT are the values stored in a bill's disoutinorder field, used both as
     * row keys here and in comparisons against each bill.
     */
    private static final String OUT_2_IN = DispatchOrderEnum.OUT_2_IN.getOrder();
    private static final String IN_2_OUT = DispatchOrderEnum.IN_2_OUT.getOrder();
    // 先调出的流程
    static {
        // On the out side the keys carry the wf prefix (dispout_wf...). On the in side only the
        // reject key does, while approving, pass and not-pass use plain dispin_ keys. Every
        // handler key here starts with out_fir_ and then names the side and the outcome.
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispout_wfauditing", "out_fir_out_work_approving");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispout_wfrejecttosubmit", "out_fir_out_work_fir_reject");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispout_wfauditpass", "out_fir_out_work_last_pass");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispout_wfauditnotpass", "out_fir_out_work_no_pass");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispin_auditing", "out_fir_in_work_approving");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispin_auditpass", "out_fir_in_work_last_pass");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispin_auditnotpass", "out_fir_in_work_no_pass");
        STATUS_HANDLE_KEY_TABLE.put(OUT_2_IN,"dispin_wfrejecttosubmit", "out_fir_in_work_fir_reject");
    }
    // 先调入流程
    static {
        // Same eight operation keys as the out-first row, so one key yields a different handler
        // per order. For example, dispin_auditpass gives in_fir_in_work_last_pass here but
        // out_fir_in_work_last_pass for an out-first bill.
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispin_auditing", "in_fir_in_work_approving");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispin_wfrejecttosubmit", "in_fir_in_work_fir_reject");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispin_auditpass", "in_fir_in_work_last_pass");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispin_auditnotpass", "in_fir_in_work_no_pass");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispout_wfauditing", "in_fir_out_work_approving");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispout_wfauditpass", "in_fir_out_work_last_pass");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispout_wfauditnotpass", "in_fir_out_work_no_pass");
        STATUS_HANDLE_KEY_TABLE.put(IN_2_OUT,"dispout_wfrejecttosubmit", "in_fir_out_work_fir_reject");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs propertysEventArgs) {
        super.onPreparePropertys(propertysEventArgs);
        // Every ham_dispatch field plus errmsg_tag is loaded, so the handlers and services below
        // find all bill fields on the entities they receive.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        propertysEventArgs.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
        propertysEventArgs.getFieldKeys().add("errmsg_tag");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only dispout_wfauditpass does work here; every other operation key returns at once.
        if (!HRStringUtils.equals(operationKey,"dispout_wfauditpass")) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        IDispatchBillService dispatchBillService = IDispatchBillService.getInstance();

        // 先调出且调出审批通过：设置调出组织
        DynamicObject[] outFirstBills = Arrays.stream(dataEntities).filter(dataEntity -> HRStringUtils.equals(OUT_2_IN,
                dataEntity.getString("disoutinorder"))).toArray(DynamicObject[]::new);
        dispatchBillService.setDispatchOutOrg(outFirstBills);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DispatchBillStatusHandler dispatchBillStatusHandler = new DispatchBillStatusHandler();
        // 变更状态
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            String dispatchOrder = dynamicObject.getString("disoutinorder");
            // Example: an in-first bill under dispout_wfauditing gives in_fir_out_work_approving.
            // A missing cell, from an unknown key or a blank order, logs an error and skips only
            // that bill. The skipped bill is still included in the save below without a status
            // change.
            String statusHandleKey = STATUS_HANDLE_KEY_TABLE.get(dispatchOrder, operationKey);
            if (HRStringUtils.isEmpty(statusHandleKey)) {
                LOG.error("DispatchBillWorkFlowOp error: dispatchOrder-{},operationKey-{}", dispatchOrder,
                    operationKey);
                return;
            }
            StatusHandleUtils.handle(dispatchBillStatusHandler, statusHandleKey, dynamicObject);
            // 处理状态之后转换审核状态
            AuditBillStatusConvert.updateAuditStatus(dynamicObject);
        });
        // One save for the whole array after every bill has been handled.
        IDispatchBillService.getInstance().save(dynamicObjects);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs afterOperationArgs) {
        super.afterExecuteOperationTransaction(afterOperationArgs);
        String operationKey = afterOperationArgs.getOperationKey();
        // Not-pass handling runs before pass handling. An operation key is either a not-pass key
        // or a pass key, so at most one of the two does any work per call.
        handleAfterAuditNotPass(afterOperationArgs.getDataEntities(), operationKey);
        handleAfterAuditPass(operationKey, afterOperationArgs.getDataEntities());
    }

    /**
     * 审核完成调用服务
     */
    private void handleAfterAuditPass(String operationKey, DynamicObject[] dynamicObjects) {
        // Keeps only bills for which this pass is the last approval. A first-side pass, such as
        // dispout_wfauditpass on an out-first bill, leaves the list empty and returns.
        List<DynamicObject> auditPassDts = Arrays.stream(dynamicObjects).filter(
            dy -> isFinalPass(operationKey, dy.getString("disoutinorder"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(auditPassDts)) {
            return;
        }

        DispatchEffectService.getInstance()
            // 过滤业务数据，当前日期大于等于生效日期才执行
            .executeEffect(auditPassDts.stream().filter(dy -> {
                // Bills whose startdate is after now are logged with result false and are not
                // passed to executeEffect here.
                Date date = dy.getDate("startdate");
                boolean beforeOrEqualNow = DispatchDateUtils.isBeforeOrEqualNow(date);
                LOG.info("DispatchBillWorkFlowOp dispatch effect, result:{} dispatchId:{} ", beforeOrEqualNow,
                    dy.getLong("id"));
                return beforeOrEqualNow;
            }).toArray(DynamicObject[]::new));
    }

    /**
     * 处理审核不通过的 调入、调出状态
     */
    private void handleAfterAuditNotPass(DynamicObject[] dynamicObjects, String operationKey) {
        // Only the two not-pass keys continue. For each bill, the order and key choose one of four
        // no-pass handler keys, the same ones the table gives in endOperationTransaction. The
        // no-pass handler therefore runs again after the transaction. Example: an out-first bill
        // with dispin_auditnotpass gets out_fir_in_work_no_pass.
        if (!HRStringUtils.equals(operationKey, "dispout_wfauditnotpass")
            && !HRStringUtils.equals(operationKey, "dispin_auditnotpass")) {
            return;
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            // The four checks below are mutually exclusive, so at most one assignment happens per
            // bill.
            String operateCode = "";
            if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), dynamicObjects[i].getString("disoutinorder"))
                && HRStringUtils.equals(operationKey, "dispout_wfauditnotpass")) {
                // 先调出：调出审核不通过
                operateCode = "out_fir_out_work_no_pass";
            }
            if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(),  dynamicObjects[i].getString("disoutinorder"))
                && HRStringUtils.equals(operationKey,"dispin_auditnotpass")) {
                operateCode = "out_fir_in_work_no_pass";
            }
            if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), dynamicObjects[i].getString("disoutinorder"))
                    && HRStringUtils.equals(operationKey, "dispout_wfauditnotpass")) {
                operateCode = "in_fir_out_work_no_pass";
            }
            if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), dynamicObjects[i].getString("disoutinorder"))
                    && HRStringUtils.equals(operationKey, "dispin_auditnotpass")) {
                operateCode = "in_fir_in_work_no_pass";
            }
            StatusHandleUtils.handle(new DispatchBillStatusHandler(),operateCode,dynamicObjects[i]);
        }
        // Saves all bills once, after every bill has been handled.
        IDispatchBillService.getInstance().save(dynamicObjects);
    }

    /**
     * desc: 是否是最终通过
     */
    private boolean isFinalPass(String operationKey,String dispatchOrder) {
        // A final pass is the second side's approval: dispin_auditpass on an out-first bill, or
        // dispout_wfauditpass on an in-first bill. For example, (dispout_wfauditpass, OUT_2_IN) is
        // false because the in side still has to approve.
        return  (HRStringUtils.equals(operationKey, "dispin_auditpass")
                && HRStringUtils.equals(dispatchOrder,OUT_2_IN))
                || (HRStringUtils.equals(operationKey,"dispout_wfauditpass")
                && HRStringUtils.equals(dispatchOrder,IN_2_OUT));
    }
}
