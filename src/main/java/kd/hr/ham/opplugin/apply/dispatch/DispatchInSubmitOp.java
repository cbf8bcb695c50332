/*
 * Submits dispatch-in bills. Inside the transaction, it sets each bill's main organization, then
 * commits all bills through the bill service in one batch.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * desc: 调入提交
 */
public final class DispatchInSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every ham_dispatch field is loaded, so the service calls below can read any bill value.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        IDispatchBillService dispatchBillService = IDispatchBillService.getInstance();
        // Order matters: setBMainOrg runs on every bill before batchCommitDispatchApply, so the
        // batch commit sees the main organization already filled in.
        for (DynamicObject dataEntity:dataEntities) {
            dispatchBillService.setBMainOrg(dataEntity);
        }
        dispatchBillService.batchCommitDispatchApply(dataEntities);
    }
}
