/*
 * Applies the effect operation to dispatch-back bills inside the transaction. Each bill is set to
 * passed, and its back status is derived from its effective date. The batch's lookup data is
 * fetched once up front: change records, the employee model configuration for "hrpi_dispatchinfo",
 * and the dispatch infos of all employees in the batch. For each bill whose affrecord matches a
 * loaded change record, these pieces are handed to assembleAgreeHpfsParam to build the
 * change-effect parameters.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;

/**
 * 兼职回迁：服务类
 */
public final class DispatchBackEffectOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(DispatchBackEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // All entity fields are loaded because assembleAgreeHpfsParam receives the whole bill.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        LOGGER.info("DispatchBackEffectOp beforeExecuteOperationTransaction start");
        DynamicObject[] dataEntities = e.getDataEntities();

        // The map is keyed by change-record id and is looked up below with each bill's affrecord
        // value.
        Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();
        // Only the first entry of this configuration list is passed on, as models.get(0).
        final List<Map<String, Object>> models = HRPIEmployeeModelConfigServiceHelper.queryConfigByEntityNumberList(Collections.singletonList("hrpi_dispatchinfo"));
        // Employee ids come from bb_em_tid, which the save operation fills from the position's
        // employee; a bill without it would fail here.
        final List<Long> empIdList = Arrays.stream(dataEntities).map(data -> data.getDynamicObject("bb_em_tid"))
            .map(emp -> emp.getLong("id"))
            .collect(Collectors.toList());
        // One query covers every employee in the batch, and the result map is shared by all the
        // assemble calls.
        final Map<Long, DynamicObject> dispatchInfos = IDispatchHRPIService.getInstance().getDispatchInfos(new QFilter[]{new QFilter("employee.id", "in", empIdList)});

        if (dataEntities.length == 0) {
            return;
        }
        for (DynamicObject effectRegBill : dataEntities) {
            effectRegBill.set("billstatus", BillStatusEnum.STATUS_PASS.getCode());
            Date backDate = effectRegBill.getDate("b_effectivedate");
            // A null effective date, or one at or before now, gives PASS; only a date still in the
            // future gives APPROVING. For example, a bill effective tomorrow stays approving,
            // while one effective today is passed.
            if (backDate != null && !DispatchDateUtils.isBeforeOrEqualNow(backDate)) {
                effectRegBill.set("backstatus", DispatchBackStatusEnum.APPROVING.getCode());
            } else {
                effectRegBill.set("backstatus", DispatchBackStatusEnum.PASS.getCode());
            }
            long affRecord = effectRegBill.getLong("affrecord");
            // A bill with no matching change record, or when the map is null, still gets its
            // statuses set but no effect parameters.
            if (affRecordMap != null && affRecordMap.get(affRecord) != null) {
                // 组装兼职信息的生效变动信息报文
                DispatchEffectService.getInstance().assembleAgreeHpfsParam(effectRegBill, affRecordMap.get(affRecord), models.get(0),dispatchInfos);
                LOGGER.info("DispatchBackEffectOp.assembleHpfsParam affRecord={}", affRecord);
            }
        }
        LOGGER.info("DispatchBackEffectOp beforeExecuteOperationTransaction end");
    }
}
