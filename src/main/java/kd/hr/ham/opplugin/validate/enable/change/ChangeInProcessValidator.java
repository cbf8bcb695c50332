/*
 * Rejects a dispatch-info change when another change bill for the same "bb_po_tid.id" is already
 * submitted, resubmitted or approved. It first gathers the ids of the whole batch. It then runs
 * one query through IDispatchChangeService and groups the hits by id. Finally each entity is
 * compared with its group by bill number, so the bill being validated does not block itself.
 */
package kd.hr.ham.opplugin.validate.enable.change;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.ham.business.domain.dispatch.service.IDispatchChangeService;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * @Description 变更单流转中校验器
 */
public class ChangeInProcessValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(ChangeInProcessValidator.class);

    @Override
    public void validate() {
        LOGGER.info("start ChangeInProcessValidator validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String transit = ResManager.loadKDString(
            // 所选人员“%1$s”已经存在于变更单（%2$s）中，不可发起变更。
            "所选人员“%1$s”已经存在于变更单（%2$s）中，不可发起变更。", "ChangeInProcessValidator_0",
            "hr-ham-opplugin", new Object[0]);
        // Duplicate ids are kept as they are, and the in-filter below treats them the same as a
        // single id.
        List<Long> empPosOrgRelIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            empPosOrgRelIds.add(entity.getLong("bb_po_tid.id"));
        }

        // Only "bb_po_tid.id" and "billno" are selected, which is enough for grouping and for
        // comparing bill numbers. Bills in other statuses never match.
        DynamicObject[] dispatchObjs = IDispatchChangeService.getInstance().query(
            "bb_po_tid.id,billno",
            // 雇员外派id in (当前单据的雇员外派id) and (单据状态 in [提交,重新提交,审核通过])
            new QFilter[] { new QFilter("bb_po_tid.id", "in", empPosOrgRelIds),
                new QFilter("billstatus", "in",
                    Lists.newArrayList(BillStatusEnum.STATUS_SUBMITED.getCode(),
                        BillStatusEnum.STATUS_RESUBMIT.getCode(),
                        BillStatusEnum.STATUS_APPROVED.getCode())) });
        // 雇员外派id => 流转中的变更数据
        Map<Long, List<DynamicObject>> inProcessBillsMap =
            Arrays.stream(dispatchObjs).collect(Collectors.groupingBy(obj -> obj.getLong("bb_po_tid.id")));
        // inProcessBillsMap holds, for each id, every in-process bill returned. An id with no such
        // bill has no key at all.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject changeDynObj = extendedDataEntity.getDataEntity();
            long empPosOrgRelId = changeDynObj.getLong("bb_po_tid.id");
            // The current bill is left out of its group and the first bill left is named. For
            // example, if the current bill is "A" and the group is ["A", "B"], the error names "B".
            // If the group is ["A"], the entity passes.
            // 流转中的单据不为当前变更单
            List<DynamicObject> transitBill = inProcessBillsMap.getOrDefault(empPosOrgRelId, new ArrayList<>()).stream()
                .filter(bill -> !HRStringUtils.equals(bill.getString("billno"), changeDynObj.getString("billno")))
                .collect(Collectors.toList());
            if (HRCollUtil.isNotEmpty(transitBill)) {
                // The name is read only when an error is actually raised.
                String employeeName = changeDynObj.getString("bb_em_tid.name");
                addErrorMessage(extendedDataEntity, String.format(Locale.ROOT, transit,
                    employeeName, transitBill.get(0).getString("billno")));
            }
        }
        LOGGER.info("end ChangeInProcessValidator validate");
    }
}
