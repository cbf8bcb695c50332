/*
 * Save operation for dispatch-back bills. The registered validators check the bills first, and
 * beforeExecuteOperationTransaction then derives fields on the bills that pass. Leader lookup is
 * batched: both organisation ids of every bill are collected, and a single getOrgChargersMap call
 * serves the whole batch. Each bill then gets its employee, both companies, an end date one day
 * before the effective date, leader rows for both organisations, a duration and a fixed position
 * status.
 */
package kd.hr.ham.opplugin.apply.back;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.opplugin.utils.DispatchBillOpUtil;
import kd.hr.ham.opplugin.validate.enable.IsHiredValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackDateValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackEndedValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackInProcessValidator;
import kd.hr.ham.opplugin.validate.enable.back.BackWaitEffectValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 回迁单操作——保存:校验并填充单据字段
 */
public final class DispatchBackSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(DispatchBackSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispback");
        final Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // All entity fields are loaded, so the validators and the derivations below can read any
        // property.
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The five validators are registered here, and their checks apply to the bills before the
        // transaction hooks below run.
        e.addValidator(new BackDateValidator());
        e.addValidator(new BackInProcessValidator());
        e.addValidator(new BackEndedValidator());
        e.addValidator(new BackWaitEffectValidator());
        e.addValidator(new IsHiredValidator());
    }

    /**
     * 查询组织ID的直接领导ID，并转换为兼职负责人字段后填入到对应字段
     *
     * @param e 操作事务开始前事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Two ids are collected per bill, so the capacity is twice the batch size; duplicates are
        // kept.
        List<Long> adminOrgIds = Lists.newArrayListWithExpectedSize(dataEntities.length * 2);
        for (DynamicObject dataEntity : dataEntities) {
            // The ids are read by dotted path here and by getDynamicObject(...).getLong("boid") in
            // the loop below. Both yield the same values, which serve as keys into the chargers
            // map.
            adminOrgIds.add(dataEntity.getLong("ba_po_adminorg.boid"));
            adminOrgIds.add(dataEntity.getLong("bb_po_adminorg.boid"));
        }
        Map<Long, List<Long>> orgChargersMap = IDispatchBillService.getInstance().getOrgChargersMap(adminOrgIds);

        for (DynamicObject data : dataEntities) {
            // 填充人员
            data.set("bb_em_tid", data.getDynamicObject("bb_po_tid").get("employee"));
            // companyin comes from the bb organisation and companyback from the ba organisation,
            // matching how the leader collections are split below.
            data.set("companyin", data.getDynamicObject("bb_po_adminorg").get("belongcompany"));
            data.set("companyback", data.getDynamicObject("ba_po_adminorg").get("belongcompany"));
            // The end date is the day before the effective date: a bill effective on day D ends on
            // day D minus one. This end date also feeds the duration.
            data.set("enddate", HRDateTimeUtils.addDays(-1, data.getDate("b_effectivedate")));

            // Leaders of the ba organisation go to porgleaderback, and leaders of the bb
            // organisation go to porgleaderout.
            Long adminOrgIn = data.getDynamicObject("ba_po_adminorg").getLong("boid");
            Long adminOrgOut = data.getDynamicObject("bb_po_adminorg").getLong("boid");
            // A missing or empty leader list for the organisation adds no rows.
            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgIn))) {
                // 将相应的Leaders数据保存到兼职调岗对象对应字段
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderback");
                collection.clear();
                for (Long superiorId : orgChargersMap.get(adminOrgIn)) {
                    // Each leader id becomes a new row appended to the collection, with the id
                    // stored in fbasedataid_id.
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }

            }

            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgOut))) {
                // 将相应的Leaders数据保存到兼职调岗对象对应字段
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderout");
                collection.clear();
                for (Long superiorId : orgChargersMap.get(adminOrgOut)) {
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }

            }
            // The end date read here is the one derived above, so the duration runs from startdate
            // to the day before the effective date.
            Date start = data.getDate("startdate");
            Date end = data.getDate("enddate");
            // 填充持续天数
            data.set("duration", DispatchBillOpUtil.calcDuration(start, end));
            // 设置岗位状态
            data.set("ba_po_posstatus_id", 1010L);
        }
    }
}
