/*
 * Submits dispatch-out bills by committing them all through the bill service in one batch inside
 * the transaction. Unlike the in-side submit, it sets no main organization first.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * desc: 调出提交
 */
public final class DispatchOutSubmitOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        IDispatchBillService.getInstance().batchCommitDispatchApply(dataEntities);
    }
}
