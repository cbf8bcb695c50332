/*
 * Effect operation for ham_dispatchinfochg bills. After five validators and a full field load, it
 * stamps each bill with chgtype "0" and the current effective date. For bills linked to a change
 * record, it then builds the parameters for the person-change service. The change records from
 * ChgRecordOpHelper, the hrpi_dispatchinfo model config and the dispatch info of every employee in
 * the batch are all fetched up front, so the per-bill loop makes no queries of its own.
 * DispatchEffectService receives each bill with its record, the first config model and the shared
 * dispatch-info map.
 */
package kd.hr.ham.opplugin.apply.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.infrascture.client.service.DispatchEffectService;
import kd.hr.ham.business.infrascture.client.service.hrpi.IDispatchHRPIService;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.ham.opplugin.validate.enable.IsHiredValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeDateValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndedValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndingValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeInProcessValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;

/**
 * ham_dispatchinfochg:生效操作
 **/
public final class DispatchChangeEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchChangeEffectOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ChangeDateValidator());
        e.addValidator(new ChangeInProcessValidator());
        e.addValidator(new ChangeEndedValidator());
        e.addValidator(new ChangeEndingValidator());
        e.addValidator(new IsHiredValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // All fields are loaded because both the validators and the parameter assembly below take
        // the whole bill.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        LOGGER.info("DispatchChangeEffectOp beforeExecuteOperationTransaction start");
        DynamicObject[] dataEntities = e.getDataEntities();
        // The records are looked up by the id stored in each bill's affrecord field; the loop
        // guards against a null map before any lookup.
        Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();

        Arrays.stream(dataEntities).forEach(bill -> {
            // These two fields are set before the loop below, so they are already on the bill when
            // it is passed to DispatchEffectService.
            bill.set("ba_po_chgtype", "0");
            bill.set("b_effectivedate", DispatchDateUtils.now());
        });

        // 获取派遣信息异动配置模型
        List<Map<String, Object>> models = HRPIEmployeeModelConfigServiceHelper
                .queryConfigByEntityNumberList(Collections.singletonList("hrpi_dispatchinfo"));

        // 查询员工对应的派遣信息
        List<Long> empIdList = Arrays.stream(dataEntities)
                .map(data -> data.getLong("bb_em_tid.id"))
                .collect(Collectors.toList());

        Map<Long, DynamicObject> dispatchInfos = IDispatchHRPIService.getInstance()
                .getDispatchInfos(new QFilter[]{new QFilter("employee.id", "in", empIdList)});
        int length = dataEntities.length;
        if (dataEntities.length != 0) {
            for (int index = 0; index < length; index++) {
                DynamicObject effectRegBill = dataEntities[index];
                long affRecord = effectRegBill.getLong("affrecord");
                // A bill whose affrecord id is missing from the map (for example, an id the helper
                // did not return) is skipped. It keeps the new chgtype and date but gets no
                // person-change parameters.
                if (affRecordMap != null && affRecordMap.get(affRecord) != null) {
                    DispatchEffectService.getInstance()
                            .assembleAgreeHpfsParam(effectRegBill, affRecordMap.get(affRecord), models.get(0),
                                    dispatchInfos);
                    LOGGER.info("DispatchChangeEffectOp.assembleHpfsParam affRecord={}", affRecord);
                }
            }
            LOGGER.info("DispatchBackEffectOp beforeExecuteOperationTransaction end");
        }
    }
}
