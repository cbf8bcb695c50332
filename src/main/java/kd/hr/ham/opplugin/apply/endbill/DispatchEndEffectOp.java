/*
 * Runs when an end-of-dispatch bill takes effect. All fields of ham_dispatchendbill are loaded.
 * Inside the operation transaction each bill is set to the passed status. When a bill has a
 * matching change record, it is handed to DispatchEffectService to build its trace parameters. The
 * change records, the employee model configuration for hrpi_dispatchinfo and the dispatch info of
 * every bill's employee are fetched once before the loop and shared by all bills.
 */
package kd.hr.ham.opplugin.apply.endbill;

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
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.infrascture.client.service.DispatchEffectService;
import kd.hr.ham.business.infrascture.client.service.hrpi.IDispatchHRPIService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;

/**
 * 结束外派单生效操作插件
 */
public final class DispatchEndEffectOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(DispatchEndEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchendbill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //HPFS留痕字段
        LOGGER.info("DispatchEndEffectOp beforeExecuteOperationTransaction start");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Change records are keyed by record ID, and a bill's affrecord value selects its record.
        // A bill whose record is absent, or any bill when the map is null, only gets the status
        // change.
        Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();

        List<Map<String, Object>> models = HRPIEmployeeModelConfigServiceHelper
                .queryConfigByEntityNumberList(Collections
                        .singletonList("hrpi_dispatchinfo"));

        // 获取人员ID
        List<Long> empIdList = Arrays.stream(dataEntities)
                .map(data -> data.getDynamicObject("bb_em_tid"))
                .map(emp -> emp.getLong("id"))
                .collect(Collectors.toList());
        // 获取所有外派信息
        IDispatchHRPIService hrpiService = IDispatchHRPIService.getInstance();
        Map<Long, DynamicObject> dispatchInfos = hrpiService.getDispatchInfos(
                new QFilter[]{new QFilter("employee.id","in",empIdList)});
        int length = dataEntities.length;
        // An empty batch stops here, after the lookups above have already run.
        if (dataEntities.length == 0) {
            return;
        }

        for (int index = 0; index < length; index++) {
            DynamicObject effectRegBill = dataEntities[index];
            effectRegBill.set("billstatus", BillStatusEnum.STATUS_PASS.getCode());
            //单据状态置为审核通过
            long affRecord = effectRegBill.getLong("affrecord");
            // Only the first configuration entry for hrpi_dispatchinfo is passed on, together with
            // the bill's change record and the batch-wide dispatch info map.
            if (affRecordMap != null && affRecordMap.get(affRecord) != null) {
                //HPFS留痕字段转换
                DispatchEffectService.getInstance().assembleAgreeHpfsParam(effectRegBill, affRecordMap.get(affRecord),models.get(0), dispatchInfos);
                LOGGER.info("DispatchEndEffectOp.assembleHpfsParam affRecord={}", affRecord);
            }
        }
        LOGGER.info("DispatchEndEffectOp beforeExecuteOperationTransaction end");
    }
}
