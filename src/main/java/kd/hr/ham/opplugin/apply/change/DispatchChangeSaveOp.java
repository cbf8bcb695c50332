/*
 * Save operation for ham_dispatchinfochg bills, built on the plain operation base class. It loads
 * all fields and registers the same five validators as the effect operation. Before the
 * transaction it fills derived fields on each bill. Admin org ids from both the ba and bb sides of
 * every bill are gathered first, so one getOrgChargersMap call fetches all chargers. Each bill
 * then gets companyout from the bb org's company, its ba org's chargers written to porgleaderin
 * and its bb org's chargers to porgleaderout, the current date as effective date, and a duration
 * computed from startdate and enddate.
 */
package kd.hr.ham.opplugin.apply.change;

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
import kd.hr.ham.opplugin.validate.enable.change.ChangeDateValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndedValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeEndingValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeInProcessValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * ham_dispatchinfochg:保存操作
 **/
public final class DispatchChangeSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(DispatchChangeSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 准备字段用于校验
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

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
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A capacity of twice the bill count holds exactly two ids per bill; an org shared by
        // several bills or by both sides is added once per occurrence.
        List<Long> adminOrgIds = Lists.newArrayListWithExpectedSize(dataEntities.length * 2);
        for (DynamicObject dataEntity : dataEntities) {
            // The ids are the boid of each admin org, which are also the keys read back from
            // orgChargersMap below.
            adminOrgIds.add(dataEntity.getLong("ba_po_adminorg.boid"));
            adminOrgIds.add(dataEntity.getLong("bb_po_adminorg.boid"));
        }

        Map<Long, List<Long>> orgChargersMap = IDispatchBillService.getInstance().getOrgChargersMap(adminOrgIds);
        for (DynamicObject data : dataEntities) {
            // companyout comes from the bb org's belongcompany, matching bb being read as the
            // outgoing org. Both org references must be filled, since their fields are read
            // directly.
            data.set("companyout", data.getDynamicObject("bb_po_adminorg").get("belongcompany"));

            Long adminOrgIn = data.getDynamicObject("ba_po_adminorg").getLong("boid");
            Long adminOrgOut = data.getDynamicObject("bb_po_adminorg").getLong("boid");

            // 设置转入组织负责人
            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgIn))) {
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderin");
                collection.clear();
                for (Long superiorId : orgChargersMap.get(adminOrgIn)) {
                    // Each charger becomes a new row whose fbasedataid_id is the charger id; the rows
                    // of an earlier save were cleared above.
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }
            }

            // 设置生效日期和时长
            data.set("b_effectivedate", HRDateTimeUtils.curDate());
            Date start = data.getDate("startdate");
            Date end = data.getDate("enddate");
            // The duration comes from DispatchBillOpUtil.calcDuration on the bill's startdate and
            // enddate; its unit and its handling of missing dates are those of that helper.
            data.set("duration", DispatchBillOpUtil.calcDuration(start, end));

            // 设置转出组织负责人
            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgOut))) {
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderout");
                collection.clear();
                // The outgoing side is filled the same way as the incoming side, from the chargers
                // of the bb org.
                for (Long superiorId : orgChargersMap.get(adminOrgOut)) {
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }
            }
        }
    }
}
