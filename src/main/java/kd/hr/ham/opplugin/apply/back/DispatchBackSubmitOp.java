/*
 * Submit operation for ham_dispback bills. It loads every field of the entity, runs five
 * validators over the selected bills, and inside the operation transaction marks each bill that
 * passes as approving. The framework calls the three hooks in that order, so the validators can
 * read any field before the transaction hook changes backstatus.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.opplugin.validate.enable.IsHiredValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackDateValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackEndedValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackInProcessValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackWaitEffectValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * ham_dispback:提交操作
 **/
public final class DispatchBackSubmitOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 准备字段用于校验
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // All field keys are loaded, not just backstatus, so the registered validators can read
        // whatever dates and statuses they check without further loading.
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // These validators are added after the base class's own, and any of them can reject bills
        // before beginOperationTransaction receives them.
        e.addValidator(new BackDateValidator());
        e.addValidator(new BackInProcessValidator());
        e.addValidator(new BackEndedValidator());
        e.addValidator(new BackWaitEffectValidator());
        e.addValidator(new IsHiredValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only backstatus is written here and billstatus is not touched; an empty array simply
        // sets nothing.
        Arrays.stream(dataEntities)
                .forEach(dynamicObject -> dynamicObject.set("backstatus", DispatchBackStatusEnum.APPROVING.getCode()));
    }
}
