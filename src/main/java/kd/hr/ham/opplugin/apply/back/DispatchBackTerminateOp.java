/*
 * Terminate operation for ham_dispback bills. After loading all entity fields, it stamps each bill
 * with the termination reason passed as an operation variable, the current user and the current
 * time. It then moves billstatus to stopped and backstatus to discarded, and saves the whole batch
 * through the back-bill service inside the same transaction.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class DispatchBackTerminateOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 准备字段用于校验
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The reason is read once from the option variable terminatersn and written unchanged to
        // every bill in the loop, so bills terminated together share one reason.
        String desc = this.getOption().getVariableValue("terminatersn");
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i].set("terminatersn", desc);
            dataEntities[i].set("terminateuser", RequestContext.get().getCurrUserId());
            dataEntities[i].set("terminatetime", DispatchDateUtils.now());
            dataEntities[i].set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
            dataEntities[i].set("backstatus", DispatchBackStatusEnum.DISCARD.getCode());
        }
        // One save call after the loop persists the five fields set above for the whole batch,
        // rather than one save per bill.
        IDispatchBackBillService.getInstance().save(dataEntities);
    }
}
