/*
 * Saves dispatch-in bills. Before the transaction, it has the bill service set the main
 * organization on each bill, one bill per call, after loading every ham_dispatch field.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * desc: 调入保存，设置主组织
 */
public final class DispatchInSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded, so setBMainOrg can read any value on the bill.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        IDispatchBillService dispatchBillService = IDispatchBillService.getInstance();
        // Runs before the transaction, so the organization is already set on the entities the save
        // writes.
        for (DynamicObject dataEntity:dataEntities) {
            dispatchBillService.setBMainOrg(dataEntity);
        }
    }
}
