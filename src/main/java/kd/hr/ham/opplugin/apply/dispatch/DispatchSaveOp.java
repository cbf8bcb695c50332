/*
 * Fills in derived fields on dispatch bills as they are saved. It loads every field of
 * ham_dispatch and registers the license, hired-status, change-date and position validators.
 * Before the transaction it collects the in and out administrative organization IDs of all bills.
 * It fetches their chargers in one service call into a shared map. It then gives each bill its
 * duration, dates, position status, outgoing company and leader entries from that map.
 */
package kd.hr.ham.opplugin.apply.dispatch;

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
import kd.hr.ham.opplugin.validate.enable.LicenseValidator;
import kd.hr.ham.opplugin.validate.enable.PositionValidator;
import kd.hr.ham.opplugin.validate.enable.change.ChangeDateValidator;

public final class DispatchSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(DispatchSaveOp.class);
    /**
     * 任职状态：外派
     */
    private static final Long POSSTATUS_ID_DISPATCH = 1040L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 加载ham_dispatch的全部字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Every field key of ham_dispatch is added so that fields written later, such as duration,
        // companyout and the leader collections, are part of the loaded entity.
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new LicenseValidator());// 许可校验
        e.addValidator(new IsHiredValidator());// 人员是否在职
        e.addValidator(new ChangeDateValidator());// 变动日期校验
        e.addValidator(new PositionValidator());// 岗位校验
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Each bill contributes two IDs, the in (ba_) and the out (bb_) organization, hence the
        // capacity of twice the bill count. Duplicate IDs are kept and passed on as they are.
        List<Long> adminOrgIds = Lists.newArrayListWithExpectedSize(dataEntities.length * 2);
        for (DynamicObject dataEntity : dataEntities) {
            adminOrgIds.add(dataEntity.getLong("ba_po_adminorg.boid"));
            adminOrgIds.add(dataEntity.getLong("bb_po_adminorg.boid"));
        }
        // One lookup serves the whole batch. The map is keyed by organization ID and yields a list
        // of charger IDs. An organization with no entry or an empty list adds no leader rows.
        Map<Long, List<Long>> orgChargersMap = IDispatchBillService.getInstance().getOrgChargersMap(adminOrgIds);
        for (DynamicObject data : dataEntities) {
            Date start = data.getDate("startdate");
            Date end = data.getDate("enddate");
            // Duration is the inclusive day count from calcDuration, or 0 when either date is
            // missing.
            data.set("duration", DispatchBillOpUtil.calcDuration(start, end));
            data.set("bb_po_startdate", start);

            // 生效日期取外派开始日期
            data.set("b_effectivedate", start);
            // 1040:任职状态外派
            data.set("bb_po_posstatus_id", POSSTATUS_ID_DISPATCH);
            // 转出公司取转出行政组织
            data.set("companyout", data.getDynamicObject("bb_po_adminorgbo"));

            // 填充行政组织负责人
            Long adminOrgId = data.getLong("ba_po_adminorg.boid");
            // Chargers of the in organization become rows of porgleaderin. Each charger ID gets
            // one new row, with the ID written to fbasedataid_id.
            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgId))) {
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderin");
                collection.clear();
                for (Long superiorId : orgChargersMap.get(adminOrgId)) {
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }
            }
            // The out organization is handled the same way, and its chargers fill porgleaderout.
            Long adminOrgOut = data.getLong("bb_po_adminorg.boid");
            if (!CollectionUtils.isEmpty(orgChargersMap.get(adminOrgOut))) {
                DynamicObjectCollection collection = data.getDynamicObjectCollection("porgleaderout");
                collection.clear();
                for (Long superiorId : orgChargersMap.get(adminOrgOut)) {
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid_id", superiorId);
                }
            }
        }
    }
}
