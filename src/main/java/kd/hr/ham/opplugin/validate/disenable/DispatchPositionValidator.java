/*
 * Rejects a dispatch bill when the employee already holds a current assignment in the same admin
 * org with the same position whose date range covers the bill's start date. For a bill with no
 * position, the same check is made on the job. validate loads the candidate assignment rows once,
 * filtered by every employee and admin org in the batch. It then matches each bill against that
 * array in memory, comparing ids as strings. Bills missing the employee, admin org or start date
 * are not checked.
 */
package kd.hr.ham.opplugin.validate.disenable;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.infrascture.client.service.hrpi.IDispatchHRPIService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DispatchPositionValidator extends AbstractHRBizRuleBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(DispatchPositionValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start DispatchPositionValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> dataColl =
                Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 获取所有人员Id
        List<Long> personIds = dataColl.stream().filter(bill -> bill.getDynamicObject("bb_em_tid") != null)
                .map(bill -> bill.getLong("bb_em_tid.id")).collect(Collectors.toList());
        // 获取所有行政组织
        List<Long> adminOrgIds = dataColl.stream().filter(bill -> bill.getDynamicObject("ba_po_adminorg") != null)
                .map(bill -> bill.getLong("ba_po_adminorg.boid")).collect(Collectors.toList());
        String select = "employee.id,position.boid,job.boid,adminorg.boid,startdate,enddate";
        // The in-filters take lists gathered from all bills, so the result can hold rows for
        // employee and org pairs that no single bill has; the per-bill match below narrows them.
        QFilter filters = new QFilter("employee.id", "in", personIds);
        filters.and("adminorg.boid", "in", adminOrgIds);
        // 未删除
        filters.and("isdeleted", "=", "0");
        // 不是人员分区离职段数据
        filters.and("isquitassignment", "=", "0");
        // 当前数据
        filters.and("iscurrentdata", "=", "1");
        // Only rows that are not deleted, are not quit-assignment segments, and are current data
        // are returned.
        DynamicObject[] empposorgrels =
                IDispatchHRPIService.getInstance().searchEmpposorgrel(select, new QFilter[] {filters});
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String errorMsg = null;
            // 1. 获取外派单上人员信息
            DynamicObject person = dataEntity.getDynamicObject("bb_em_tid");
            // 2. 获取外派单上岗位信息
            DynamicObject baPosition = dataEntity.getDynamicObject("ba_po_position");
            // 3. 获取外派单上行政组织
            DynamicObject deptIn = dataEntity.getDynamicObject("ba_po_adminorg");
            // 4. 获取外派单上日期
            Date startDate = dataEntity.getDate("startdate");
            // 岗位逻辑时：外派单上岗位、行政组织、开始日期不能在同一个人员分区中不能同时存在
            if (person != null && deptIn != null && startDate != null) {
                // Read as strings because the matching below uses String.equals against getString
                // values from the rows.
                String personId = person.getString("id");
                String deptInId = deptIn.getString("boid");
                // A position takes priority: when the bill has one, its job is not checked at all.
                if (baPosition != null) {
                    // 岗位逻辑
                    String positionId = baPosition.getString("boid");
                    // The date window is inclusive at both ends, because only before and after are
                    // excluded. A bill starting exactly on a row's start date or end date still
                    // matches.
                    List<DynamicObject> dataFilter =
                            Arrays.stream(empposorgrels).filter(rel -> rel.getDynamicObject("position") != null)
                                    .filter(rel -> rel.getString("employee.id").equals(personId)
                                            && rel.getString("adminorg.boid").equals(deptInId)
                                            && rel.getString("position.boid").equals(positionId)
                                            && !startDate.before(rel.getDate("startdate"))
                                            && !startDate.after(rel.getDate("enddate")))
                                    .collect(Collectors.toList());
                    // The message is filled with the employee name and the formatted bill start
                    // date; Locale.ROOT keeps String.format independent of the server locale.
                    if (dataFilter.size() > 0) {
                        // 存在岗位信息在同一人员分区的任职数据
                        errorMsg = String.format(Locale.ROOT,
                                ResManager.loadKDString("%s在%s已存在相同岗位的任职，请重新调整。",
                                        "DispatchPositionValidator_1", "hr-ham-opplugin"),
                                person.getString("name"), HRDateTimeUtils.formatDate(startDate));
                    }
                } else {
                    // 职位逻辑
                    DynamicObject jobIn = dataEntity.getDynamicObject("ba_po_job");
                    // With neither a position nor a job, no error is raised for the bill.
                    if (jobIn != null) {
                        String jobInId = jobIn.getString("boid");
                        List<DynamicObject> dataFilter =
                                Arrays.stream(empposorgrels).filter(rel -> rel.getDynamicObject("job") != null)
                                        .filter(rel -> rel.getString("employee.id").equals(personId)
                                                && rel.getString("adminorg.boid").equals(deptInId)
                                                && rel.getString("job.boid").equals(jobInId)
                                                && !startDate.before(rel.getDate("startdate"))
                                                && !startDate.after(rel.getDate("enddate")))
                                        .collect(Collectors.toList());
                        if (dataFilter.size() > 0) {
                            // 存在职位信息在同一人员分区的任职数据
                            errorMsg = String.format(Locale.ROOT,
                                    ResManager.loadKDString("%s在%s已存在相同岗位的任职，请重新调整。",
                                            "DispatchPositionValidator_1", "hr-ham-opplugin"),
                                    person.getString("name"), HRDateTimeUtils.formatDate(startDate));
                        }
                    }
                }
            }
            // At most one message per bill, since errorMsg is set in only one branch.
            if (errorMsg != null) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
        LOGGER.info("end DispatchPositionValidator validate");
    }
}
