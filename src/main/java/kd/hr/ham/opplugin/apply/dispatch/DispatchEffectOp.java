/*
 * Makes dispatch bills take effect inside the operation transaction. It loads all ham_dispatch
 * fields and has the effect service update the bills. It then reads the change records from
 * ChgRecordOpHelper, the hrpi_dispatchinfo model configuration and the dispatch info of the bills'
 * employees. For each bill whose affrecord id has a change record, it assembles the data sent back
 * with that record.
 */
package kd.hr.ham.opplugin.apply.dispatch;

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
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;

/**
 * dispatch effect op
 */
public final class DispatchEffectOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchEffectOp.class);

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
        LOGGER.info("DispatchEffectOp beforeExecuteOperationTransaction start");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Change records are keyed by affrecord id. If the map is null, every bill skips assembly
        // in the loop below.
        Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();
        DispatchEffectService.getInstance().updateDispatchBill(Arrays.asList(dataEntities));
        int length = dataEntities.length;

        // 查询派遣信息的模型配置及员工的派遣信息
        List<Map<String, Object>> models = HRPIEmployeeModelConfigServiceHelper.queryConfigByEntityNumberList(
            Collections.singletonList("hrpi_dispatchinfo"));
        // Each bill needs bb_em_tid set. The employee ids feed one in filter on employee.id, so
        // dispatch info for all bills is fetched in a single query.
        List<Long> empIdList = Arrays.stream(dataEntities).map(data -> data.getDynamicObject("bb_em_tid"))
                .map(emp -> emp.getLong("id")).collect(Collectors.toList());
        Map<Long, DynamicObject> dispatchInfos = IDispatchHRPIService.getInstance()
                .getDispatchInfos(new QFilter[]{new QFilter("employee.id", "in",empIdList)});

        if (dataEntities.length == 0) {
            return;
        }
        for (int index = 0; index < length; index++) {
            DynamicObject effectRegBill = dataEntities[index];
            long affRecord = effectRegBill.getLong("affrecord");
            // A bill whose affrecord has no change record is skipped with no log entry.
            if(affRecordMap == null || affRecordMap.get(affRecord) == null){
                continue;
            }
            // 组装生效回传数据
            DispatchEffectService.getInstance().assembleAgreeHpfsParam(effectRegBill, affRecordMap.get(affRecord), models.get(0), dispatchInfos);
            LOGGER.info("RegEffectServiceImpl.assembleHpfsParam affRecord={}", affRecord);
        }
        LOGGER.info("DispatchEffectOp beforeExecuteOperationTransaction end");
    }
}
