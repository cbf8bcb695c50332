/*
 * Blocks dispatch for employees who already hold an assignment of the dispatch post category that
 * is active today. validateDispatchFileStatus runs one query for all employees in the batch and
 * builds a map from employee id to a pair. The pair's key is the first matching assignment row and
 * its value is true when that employee is in dispatch. validate then adds an error to every bill
 * whose employee maps to true.
 */
package kd.hr.ham.opplugin.validate.disenable;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.infrascture.client.service.hrpi.IDispatchHRPIService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description：外派单保存时 人员在外派中不可进行外派
 */
public class DispatchStatusValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(DispatchStatusValidator.class);

    /**
     * Matched against postype.postcategory.id in the query to pick the dispatch category.
     */
    private static final Long DISPATCH_POST_CATEGORY_ID = 1040L;

    @Override
    public void validate() {
        LOGGER.info("start DispatchStatusValidator validate");
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // <人员id, 人员外派状态>
        Map<Long, Pair<DynamicObject, Boolean>> employeeStatus = validateDispatchFileStatus(dataEntities);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynObj = extendedDataEntity.getDataEntity();
            String employeeName = dynObj.getString("bb_em_tid.name");
            long employeeId = dynObj.getLong("bb_em_tid.id");
            String statusStr = ResManager.loadKDString("所选人员“{0}”已在外派中，不可发起外派。",
                    "DispatchStatusValidator_1", "hr-ham-opplugin");
            Pair<DynamicObject, Boolean> statusRes = employeeStatus.get(employeeId);
            // Only the Boolean side of the pair is used here; a missing entry counts as not in
            // dispatch.
            if (!Objects.isNull(statusRes) && statusRes.getValue()) {
                // 人员处于外派中
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(statusStr, employeeName));
            }
        }
        LOGGER.info("end DispatchStatusValidator validate");
    }

    // 查询人员是否处于外派中
    private Map<Long, Pair<DynamicObject, Boolean>> validateDispatchFileStatus(ExtendedDataEntity[] dispatchObjs) {
        // Sized to the batch, as it holds at most one entry per employee.
        Map<Long, Pair<DynamicObject, Boolean>> res = Maps.newHashMapWithExpectedSize(dispatchObjs.length);
        // 从外派单中拿出所有的人员id
        List<Long> employeeIds = new ArrayList<>(dispatchObjs.length);
        for (ExtendedDataEntity extendedDataEntity : dispatchObjs) {
            Long employeeId = extendedDataEntity.getDataEntity().getLong("bb_em_tid.id");
            employeeIds.add(employeeId);
        }
        // 1.获取这些人员当前处于外派类任职的记录
        String select = "employee.id,startdate,enddate,postype.postcategory.name";
        // Both date comparisons include today, so an assignment starting or ending today is
        // counted as in dispatch.
        LocalDate now = LocalDate.now();
        QFilter[] filters = new QFilter[] {new QFilter("employee.id", "in", employeeIds),
                new QFilter("startdate", "<=", now), new QFilter("enddate", ">=", now),
                new QFilter("postype.postcategory.id", "=", DISPATCH_POST_CATEGORY_ID),
                new QFilter("isdeleted", "=", "0") // 未删除
        };
        DynamicObject[] empposorgrels = IDispatchHRPIService.getInstance().searchEmpposorgrel(select, filters);
        // 没有人员处于外派中
        if (Boolean.TRUE.equals(HRArrayUtils.isEmpty(empposorgrels))) {
            // 返回，pair的值的含义为 是否处于外派中状态。
            res.put(employeeIds.get(0), Pair.of(null, false));
        }
        // Rows are grouped by employee, so an employee with several matching assignments yields
        // one entry.
        Map<Long, List<DynamicObject>> employeeMap =
                Arrays.stream(empposorgrels).collect(Collectors.groupingBy(obj -> obj.getLong("employee.id")));
        // 判断 处于外派中的人员具体信息，将该分区表存在的人员，存到map中并且返回true
        for (Long employeeId : employeeIds) {
            if (HRMapUtils.isNotEmpty(employeeMap)
                    && (employeeMap.get(employeeId) != null || HRCollUtil.isNotEmpty(employeeMap.get(employeeId)))) {
                // The first row of the employee's group becomes the pair key, and the value true
                // marks them as in dispatch.
                res.put(employeeId, Pair.of(employeeMap.get(employeeId).get(0), true));
            }
        }
        // Employees with no matching row get no true entry, which validate treats as not in
        // dispatch.
        return res;
    }
}
