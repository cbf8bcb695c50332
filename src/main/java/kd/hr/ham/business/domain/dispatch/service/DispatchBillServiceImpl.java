/*
 * The dispatch bill service over the store: ham_dispatch bills through BusinessDataServiceHelper and
 * SaveServiceHelper, the HR data (assignments, organisation chargers) through CommonRepository.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchPageTypeEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * 外派单服务实现
 */
public class DispatchBillServiceImpl implements IDispatchBillService {

    private static final Log LOGGER = LogFactory.getLog(DispatchBillServiceImpl.class);

    private static final String FORM = "ham_dispatch";

    private static final String PROJECT = "hr-ham-business";

    @Override
    public DynamicObject queryOne(String select, Object pk) {
        // Loads the whole bill from ham_dispatch by primary key; the select string is not passed
        // on.
        return BusinessDataServiceHelper.loadSingle(pk, FORM);
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(FORM, select, filters);
    }

    /**
     * 存储不排序，orderBy 不生效
     */
    @Override
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return query(select, filters);
    }

    @Override
    public void save(DynamicObject bill) {
        // A single bill is wrapped so that both overloads go through the same array save.
        save(new DynamicObject[] {bill});
    }

    @Override
    public void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    @Override
    public void setBMainOrg(DynamicObject bill) {
        // With no in organisation, org keeps its current value.
        DynamicObject inOrg = bill.getDynamicObject("ba_po_adminorg");
        if (inOrg != null) {
            bill.set("org", inOrg.get("belongcompany"));
        }
    }

    @Override
    public void setDispatchOutOrg(DynamicObject[] bills) {
        // companyout is read through the out organisation's belongcompany path on each bill.
        Arrays.stream(bills).forEach(bill -> bill.set("companyout", bill.get("bb_po_adminorg.belongcompany")));
    }

    @Override
    public void batchCommitDispatchApply(DynamicObject[] bills) {
        // Every bill becomes submitted with its dispatch in approval. Only the form named by the
        // dispatch-out page key sets outstatus; every other form, ham_dispatch included, sets
        // instatus.
        for (DynamicObject bill : bills) {
            bill.set("billstatus", BillStatusEnum.STATUS_SUBMITED.getCode());
            bill.set("dispatchstatus", DispatchStatusEnum.APPROVING_DISPATCH.getCode());
            // 调出页面提交调出，其余提交调入
            if (DispatchPageTypeEnum.DISPATCH_OUT.getPageKey().equals(bill.getDataEntityType().getName())) {
                bill.set("outstatus", DispatchOutStatusEnum.APPROVING_DISPATCHOUT.getCode());
            } else {
                bill.set("instatus", DispatchInStatusEnum.APPROVING_DISPATCHIN.getCode());
            }
        }
        // All bills are saved together once the loop has set their statuses.
        save(bills);
    }

    @Override
    public Map<Long, List<Long>> getOrgChargersMap(List<Long> adminOrgIds) {
        // The filter matches on adminorg.boid, so the ids passed in must be boids, not row ids.
        DynamicObject[] chargers = CommonRepository.query("haos_adminorgcharger", "adminorg.boid,charger",
            new QFilter[] {new QFilter("adminorg.boid", "in", adminOrgIds)});
        // Organisations without charger rows get no entry, and duplicate charger rows produce
        // duplicate ids in the list.
        return Arrays.stream(chargers).collect(Collectors.groupingBy(row -> row.getLong("adminorg.boid"),
            Collectors.mapping(row -> row.getLong("charger"), Collectors.toList())));
    }

    @Override
    public String empPosOrgRelValidate(Map<Long, List<DynamicObject>> empPosOrgRelsByEmployee,
        ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        // 有岗位比较岗位，否则比较职位
        String field = bill.getDynamicObject("ba_po_position") != null ? "position" : "job";
        // The organisation and the position (or job) are both compared by boid, not by row id.
        long orgBoid = bill.getLong("ba_po_adminorg.boid");
        long posBoid = bill.getLong("ba_po_" + field + ".boid");
        Date now = HRDateTimeUtils.getNowDate();
        // A posBoid of 0 skips the search and returns null. Otherwise, a relation matches when
        // today falls between its start and end dates inclusive and both its organisation boid and
        // its position or job boid equal the bill's. With putData's data the relation is in the
        // out organisation, so nothing matches.
        boolean exists = posBoid != 0L && empPosOrgRelsByEmployee
            .getOrDefault(bill.getLong("bb_em_tid.id"), Collections.emptyList()).stream()
            .anyMatch(row -> !HRDateTimeUtils.dayAfter(row.getDate("startdate"), now)
                && !HRDateTimeUtils.dayBefore(row.getDate("enddate"), now)
                && row.getLong("adminorg.boid") == orgBoid && row.getLong(field + ".boid") == posBoid);
        return exists ? ResManager.loadKDString("所选人员“{0}”在调入组织已存在相同岗位/职位的主任职，请重新调整。",
            "DispatchBillServiceImpl_0", PROJECT, bill.getString("bb_em_tid.name")) : null;
    }

    @Override
    public String validatePosAndStdPos(ExtendedDataEntity entity, DynamicObject bill) {
        DynamicObject position = bill.getDynamicObject("ba_po_position");
        DynamicObject job = bill.getDynamicObject("ba_po_job");
        // If either reference is empty there is nothing to compare and no message; otherwise the
        // position's job must equal the job's id.
        if (position == null || job == null || position.getLong("job") == job.getLong("id")) {
            return null;
        }
        return ResManager.loadKDString("岗位“{0}”所属职位不是所选职位“{1}”，请重新调整。", "DispatchBillServiceImpl_1",
            PROJECT, position.getString("name"), job.getString("name"));
    }

    @Override
    public Map<Long, List<String>> validateDispatchInTransit(ExtendedDataEntity[] entities, boolean addNew) {
        // Primary keys of the bills being validated, excluded below so they do not report
        // themselves.
        Set<Object> ownIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getPkValue())
            .collect(Collectors.toSet());
        List<Long> employeeIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("bb_em_tid.id"))
            .collect(Collectors.toList());
        // Only bills whose dispatch is waiting or in approval are loaded for these employees.
        QFilter filter = new QFilter("bb_em_tid.id", "in", employeeIds).and("dispatchstatus", "in",
            Arrays.asList(DispatchStatusEnum.WAIT_DISPATCH.getCode(), DispatchStatusEnum.APPROVING_DISPATCH.getCode()));
        // 保存时草稿也算流转中，其余只算已提交的
        return Arrays.stream(query("id,billno,bb_em_tid,billstatus", new QFilter[] {filter}))
            .filter(bill -> !ownIds.contains(bill.getPkValue())
                && !DispatchAuditStatusEnum.STOPED.getCode().equals(bill.getString("billstatus"))
                && (addNew || !DispatchAuditStatusEnum.TEMPSTORAGE.getCode().equals(bill.getString("billstatus"))))
            .collect(Collectors.groupingBy(bill -> bill.getLong("bb_em_tid.id"),
                Collectors.mapping(bill -> bill.getString("billno"), Collectors.toList())));
    }

    /**
     * type and operateKey are only logged; they do not change the result.
     */
    @Override
    public String validateStartDate(ExtendedDataEntity entity, String type, String operateKey) {
        DynamicObject bill = entity.getDataEntity();
        LOGGER.info("validateStartDate type:{}, operateKey:{}, billId:{}", type, operateKey, bill.getPkValue());
        Date startDate = bill.getDate("startdate");
        if (startDate == null) {
            return ResManager.loadKDString("请填写外派开始日期。", "DispatchBillServiceImpl_2", PROJECT);
        }
        // The lower bound comes from the bill's position relation. With putData's data, a start of
        // today against a relation start 365 days earlier returns null.
        Date relStartDate = bill.getDate("bb_po_tid.startdate");
        return HRDateTimeUtils.dayBefore(startDate, relStartDate)
            ? ResManager.loadKDString("外派开始日期不能早于任职开始日期“{0}”。", "DispatchBillServiceImpl_3", PROJECT,
                HRDateTimeUtils.formatDate(relStartDate))
            : null;
    }
}
