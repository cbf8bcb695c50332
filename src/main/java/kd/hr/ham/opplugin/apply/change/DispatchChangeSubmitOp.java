/*
 * Submit operation for the dispatch change bill. Before the operation loads its data, every field
 * of the ham_dispatchinfochg entity is added to the load list. The five validators are then
 * registered and run against the submitted bills before the submit goes ahead.
 */
package kd.hr.ham.opplugin.apply.change;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.ham.opplugin.validate.enable.IsHiredValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeDateValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndedValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndingValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeInProcessValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 调动变更申请单提交
 */
public final class DispatchChangeSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding every field key of the entity, not a fixed list, means the bills arrive fully
        // loaded, whatever fields the validators read.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Each call builds new validator instances, so no validator keeps state from one submit to
        // the next.
        e.addValidator(new ChangeDateValidator());
        e.addValidator(new ChangeInProcessValidator());
        e.addValidator(new ChangeEndedValidator());
        e.addValidator(new ChangeEndingValidator());
        e.addValidator(new IsHiredValidator());
    }

}
