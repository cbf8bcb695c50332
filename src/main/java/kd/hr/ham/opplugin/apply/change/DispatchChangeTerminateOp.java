/*
 * Project-termination operation for the dispatch change bill. It loads every field of
 * ham_dispatchinfochg. Inside the operation transaction it marks each selected bill as stopped and
 * stamps who stopped it, when, and why. It then saves the whole batch through the change service.
 */
package kd.hr.ham.opplugin.apply.change;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchChangeService;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 调动变更申请单项目终止
 */
public final class DispatchChangeTerminateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The termination reason comes from an operation option variable, so every bill in the
        // batch receives the same text.
        String desc = this.getOption().getVariableValue("terminatersn");
        DynamicObject[] dataEntities = e.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            // The stopped status is set on every bill, whatever its current bill status.
            dataEntities[i].set("billstatus", DispatchAuditStatusEnum.STOPED.getCode());
            // 项目终止人
            dataEntities[i].set("terminateuser", RequestContext.get().getCurrUserId());
            // 项目终止时间
            dataEntities[i].set("terminatetime", DispatchDateUtils.now());
            dataEntities[i].set("terminatersn", desc);
        }
        // One save call persists all stamped bills after the loop, so no bill is saved
        // half-stamped.
        IDispatchChangeService.getInstance().save(dataEntities);
    }

}
