/*
 * Rejects dispatch bills in a batch when one employee appears on two or more bills with the same
 * admin org and position, or the same admin org and job. Bills that pass this check go to the
 * dispatch bill service, which checks them against the employee's existing primary assignments.
 * validate first loads assignment rows for every employee in one query through
 * getEmpposorgrelsByEmpID and groups them by employee. It then groups the bills by employee,
 * collects the indexes of clashing bills, and in a second pass reports each bill. A bill flagged
 * as a duplicate is never sent to the service check.
 */
package kd.hr.ham.opplugin.validate.disenable;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;

/**
 * 外派单批量保存时的任职校验
 * 1.检测同一人员相同岗位/职位的任职
 * 2.校验人员已有的任职
 */
public class DispatchDirectValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(DispatchDirectValidator.class);

    /**
     * Replaced on every validate call with the ids from the current batch, one entry per bill in
     * bill order, so an employee on several bills appears several times.
     */
    protected List<Long> employeeIdList = new ArrayList<>(10);

    @Override
    public void validate() {
        LOGGER.info("start DispatchDirectValidator validate");
        ExtendedDataEntity[] dataEntities = getDataEntities();
        employeeIdList = getEmployeeIdList();
        // Holds data entity indexes of clashing bills; a set, so a bill that clashes on both
        // position and job is reported once.
        Set<Integer> repeatEntryIndexSet = new HashSet<>(16);
        // <人员id，人员分区任职表>
        Map<Long, List<DynamicObject>> employeeIdEmpPosOrgRelListMap = requireEmpposorgrelMap(employeeIdList);
        // <人员id，外派单>
        Map<Long, List<ExtendedDataEntity>> employeeBillsMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(dataEntity -> dataEntity.getDataEntity().getLong("bb_em_tid.id"),
                        Collectors.toList()));
        // Each employee's bills are compared only with each other, so two different employees with
        // the same org and position do not clash.
        employeeBillsMap.forEach((employeeId, dispatchBillList) -> {
            // 入参单据集合为空，跳过
            if (dispatchBillList == null) {
                return;
            }
            // 相同部门和岗位的任职校验
            Map<String, List<ExtendedDataEntity>> samePositionEntry = dispatchBillList.stream()
                    .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg") != null)
                    .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_position") != null)
                    .collect(Collectors.groupingBy(dataEntity -> dataEntity.getDataEntity()
                            .getDynamicObject("ba_po_adminorg").getLong("boid") + "_"
                            + dataEntity.getDataEntity().getDynamicObject("ba_po_position").getLong("boid"),
                            Collectors.toList()));
            // Keys join the admin org boid and position boid with an underscore, e.g. org 100 and
            // position 7 give "100_7". Bills missing either value are left out. Any key shared by
            // two or more bills flags every bill in that group, the first one included.
            samePositionEntry.values().forEach(dataEntityList -> {
                if (dataEntityList.size() > 1) {
                    dataEntityList
                            .forEach(dataEntity -> repeatEntryIndexSet.add(dataEntity.getDataEntityIndex()));
                }
            });

            // 相同部门和职位的任职校验
            Map<String, List<ExtendedDataEntity>> sameJobEntry = dispatchBillList.stream()
                    .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_adminorg") != null)
                    .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("ba_po_job") != null)
                    .collect(Collectors.groupingBy(dataEntity -> dataEntity.getDataEntity()
                            .getDynamicObject("ba_po_adminorg").getLong("boid") + "_"
                            + dataEntity.getDataEntity().getDynamicObject("ba_po_job").getLong("boid"),
                            Collectors.toList()));
            // Same rule for org plus job; a bill carrying both a position and a job can be flagged
            // by either grouping.
            sameJobEntry.values().forEach(dataEntityList -> {
                if (dataEntityList.size() > 1) {
                    dataEntityList
                            .forEach(dataEntity -> repeatEntryIndexSet.add(dataEntity.getDataEntityIndex()));
                }
            });
        });

        // Second pass over all bills in their original order, using the index set built above and
        // the assignment map loaded before the grouping.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 1:相同岗位、职位的任职
            if (repeatEntryIndexSet.contains(dataEntity.getDataEntityIndex())) {
                String errorMsg = ResManager.loadKDString("批量外派中存在相同岗位/职位的任职，请重新调整。",
                        "DispatchDirectValidator_0", "hr-ham-opplugin");
                addErrorMessage(dataEntity, errorMsg);
            } else {
                // 2.校验人员已有任职
                String errorMsg = IDispatchBillService.getInstance()
                        .empPosOrgRelValidate(employeeIdEmpPosOrgRelListMap, dataEntity);
                // A null result from the service means no conflict with the employee's existing
                // assignments.
                if (errorMsg != null) {
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        });

        LOGGER.info("end DispatchDirectValidator validate");
    }

    // <人员id，人员分区任职表>
    protected Map<Long, List<DynamicObject>> requireEmpposorgrelMap(List<Long> bbEmployeeIds) {
        // Groups the rows by employee.id. When the query returns null or no rows, an empty map is
        // returned instead, so the service always gets a non-null map and employees without rows
        // simply have no key.
        DynamicObject[] empPosOrgRels = getEmpposorgrelsByEmpID(bbEmployeeIds);
        return null != empPosOrgRels && empPosOrgRels.length > 0
                ? Arrays.asList(empPosOrgRels).stream()
                .collect(Collectors.groupingBy(empPosOrgRel -> empPosOrgRel.getLong("employee.id"), Collectors.toList()))
                : Maps.newHashMapWithExpectedSize(16);
    }

    public DynamicObject[] getEmpposorgrelsByEmpID(List<Long> employeeIds) {
        // Loads only rows that are not deleted, are primary, and are not quit-assignment segments,
        // fetching just the listed fields for the service check.
        return CommonRepository.query("hrpi_empposorgrel",
                "id,assignment,company,adminorg,position,job,postype,posstatus,employee,startdate,enddate",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("isdeleted", "=", false),
                        new QFilter("isprimary", "=", true), new QFilter("isquitassignment", "=", false),});
    }

    /**
     * 获取人员id集合
     */
    private List<Long> getEmployeeIdList() {
        // Reads the inherited dataEntities field rather than the local array in validate, and
        // keeps duplicates, so the in-filter built from this list can repeat ids.
        List<DynamicObject> dataEntityList =
                Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity()).collect(Collectors.toList());
        return dataEntityList.stream().map(dispatchBillDyn -> dispatchBillDyn.getLong("bb_em_tid.id"))
                .collect(Collectors.toList());
    }

}
