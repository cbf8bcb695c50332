/*
 * Project-termination operation for the dispatch bill, which may run transfer-out and transfer-in
 * stages in either order. For each bill it picks a status-flow code from the stage order and the
 * out/in statuses. If both stages are approved, it only marks the bill stopped. Otherwise it
 * abandons a running workflow if needed, runs DispatchBillStatusHandler with the chosen code, and
 * stamps stop status, reason, terminator and time. All bills are then saved in one call.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.ham.business.domain.dispatch.handle.DispatchBillStatusHandler;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.business.utils.StatusHandleUtils;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * @Description 调动单项目终止
 */
public final class DispatchBillTerminateOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(DispatchBillTerminateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reason is read once from the operation option and shared by all bills.
        String desc = this.getOption().getVariableValue("terminatersn");
        for (int i = 0; i < dataEntities.length; i++) {

            // If none of the four patterns below match, this stays empty and the empty code is
            // still passed to the status handler.
            String operateCode = "";
            // 先出后入状态流转
            if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), dataEntities[i].getString("disoutinorder"))
                    && !HRStringUtils.equals(dataEntities[i].getString("outstatus"), DispatchOutStatusEnum.APPROVED_DISPATCHOUT.getCode())
                    && HRStringUtils.isEmpty(dataEntities[i].getString("instatus"))) {
                // Out-first bill whose out stage is not yet approved and whose in stage has not
                // started: the out stage is the one being stopped.
                operateCode = "out_fir_out_stop";
            }
            if (HRStringUtils.equals(DispatchOrderEnum.OUT_2_IN.getOrder(), dataEntities[i].getString("disoutinorder"))
                    && HRStringUtils.equals(dataEntities[i].getString("outstatus"), DispatchOutStatusEnum.APPROVED_DISPATCHOUT.getCode())
                    && HRStringUtils.isNotEmpty(dataEntities[i].getString("instatus"))) {
                // Out-first bill with the out stage approved and the in stage started: the in
                // stage is stopped.
                operateCode = "out_fir_in_stop";
            }
            // 先入后出状态流转
            if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), dataEntities[i].getString("disoutinorder"))
                    && HRStringUtils.equals(dataEntities[i].getString("instatus"), DispatchInStatusEnum.APPROVED_DISPATCHIN.getCode())
                    && HRStringUtils.isNotEmpty(dataEntities[i].getString("outstatus"))) {
                // In-first bill with the in stage approved and the out stage started: the out
                // stage is stopped.
                operateCode = "in_fir_out_stop";
            }
            if (HRStringUtils.equals(DispatchOrderEnum.IN_2_OUT.getOrder(), dataEntities[i].getString("disoutinorder"))
                    && !HRStringUtils.equals(dataEntities[i].getString("instatus"), DispatchInStatusEnum.APPROVED_DISPATCHIN.getCode())
                    && HRStringUtils.isEmpty(dataEntities[i].getString("outstatus"))) {
                // In-first bill whose in stage is not approved and whose out stage has not
                // started: the in stage is stopped.
                operateCode = "in_fir_in_stop";
            }
            // With both stages approved, only bill and dispatch status are set. No workflow is
            // abandoned, no status flow runs, and reason, terminator and time are left unset for
            // this bill.
            if (HRStringUtils.equals(dataEntities[i].getString("instatus"), DispatchInStatusEnum.APPROVED_DISPATCHIN.getCode())
                    && HRStringUtils.equals(dataEntities[i].getString("outstatus"), DispatchOutStatusEnum.APPROVED_DISPATCHOUT.getCode())) {
                dataEntities[i].set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
                dataEntities[i].set("dispatchstatus", DispatchStatusEnum.STOPED_DISPATCH.getCode());

            } else {
                // 流程审批中则先作废流程
                if (!HRStringUtils.equals(dataEntities[i].getString("billstatus"), BillStatusEnum.STATUS_PASS.getCode())
                        && WorkflowServiceHelper.inProcess(dataEntities[i].getString("id"))) {
                    try {
                        WorkflowServiceHelper.abandonByBusienssKey(dataEntities[i].getString("id"));
                    } catch (Exception ex) {
                        LOG.error("abandonByBusienssKey error", ex);
                        // Any abandon failure is rethrown as a business exception with the same
                        // message, which aborts the whole operation, so no bill in the batch is
                        // saved.
                        throw new KDBizException(ex.getMessage());
                    }
                }
                // 状态流转
                StatusHandleUtils.handle(new DispatchBillStatusHandler(), operateCode, dataEntities[i]);

                // Stop status is written after the status handler, so these values are what the
                // bill ends with.
                dataEntities[i].set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
                dataEntities[i].set("dispatchstatus", DispatchStatusEnum.STOPED_DISPATCH.getCode());
                dataEntities[i].set("terminatersn", desc);
                RefObject<String> terminateUserRef = new RefObject<>();
                // Only the presence of the terminateuser option is checked; its value is not used.
                // When present, the terminator is set to 1, otherwise to the current user.
                boolean exist = this.getOption().tryGetVariableValue("terminateuser", terminateUserRef);
                if (exist) {
                    // 项目终止人
                    dataEntities[i].set("terminateuser", 1L);
                } else {
                    // 项目终止人
                    dataEntities[i].set("terminateuser", RequestContext.get().getCurrUserId());
                }
                // 项目终止时间
                dataEntities[i].set("terminatetime", DispatchDateUtils.now());

            }
        }
        // All bills, including those stopped via the both-approved path, are saved together.
        IDispatchBillService.getInstance().save(dataEntities);
    }

}
