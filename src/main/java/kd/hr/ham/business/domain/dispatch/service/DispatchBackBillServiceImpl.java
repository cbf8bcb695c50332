/*
 * The dispatch-back bill service over the store: ham_dispback bills through BusinessDataServiceHelper
 * and SaveServiceHelper; the pending ends of dispatch are read from ham_dispatchendbill.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.ham.business.infrascture.client.service.DispatchBackEffectService;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * 外派回迁单服务实现
 */
public class DispatchBackBillServiceImpl implements IDispatchBackBillService {

    /**
     * Project name passed to ResManager.loadKDString when resolving the message texts.
     */
    private static final String PROJECT = "hr-ham-business";

    @Override
    public void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    @Override
    public void changeToBoId(DynamicObject[] bills) {
        // An empty array returns before anything is saved or handed on.
        if (bills.length == 0) {
            return;
        }
        // The bills are stored before the effect hand-over, which creates change records that
        // point to them by primary key.
        save(bills);
        DispatchBackEffectService.getInstance().executeEffect(bills);
    }

    @Override
    public String backDateValidator(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        // The checks run in order: a missing date first, then the lower bound, then the upper
        // bound. The first one that fails returns its message.
        Date backDate = bill.getDate("b_effectivedate");
        if (backDate == null) {
            return ResManager.loadKDString("请填写回迁日期。", "DispatchBackBillServiceImpl_0", PROJECT);
        }
        Date startDate = bill.getDate("startdate");
        if (HRDateTimeUtils.dayBefore(backDate, startDate)) {
            return ResManager.loadKDString("回迁日期不能早于外派开始日期“{0}”。", "DispatchBackBillServiceImpl_1", PROJECT,
                HRDateTimeUtils.formatDate(startDate));
        }
        // 最晚为外派结束日期的次日
        Date latest = HRDateTimeUtils.addDays(1, bill.getDate("bb_po_tid.enddate"));
        // The upper bound is the relation's end date plus one day. With an end on day D, a back
        // date of D+1 passes and D+2 fails.
        return HRDateTimeUtils.dayAfter(backDate, latest)
            ? ResManager.loadKDString("回迁日期不能晚于“{0}”。", "DispatchBackBillServiceImpl_2", PROJECT,
                HRDateTimeUtils.formatDate(latest))
            : null;
    }

    @Override
    public Map<Long, String> inProcessValidator(ExtendedDataEntity[] entities) {
        // The bills being validated are excluded by their own primary keys, so they never flag
        // themselves.
        Set<Object> ownIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getPkValue())
            .collect(Collectors.toSet());
        List<Long> relIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("bb_po_tid.id"))
            .collect(Collectors.toList());
        // Only back bills waiting for submit or in approval on the same relations count as in
        // process.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ham_dispback", "id,billno,bb_po_tid",
            new QFilter[] {new QFilter("bb_po_tid.id", "in", relIds).and("backstatus", "in",
                Arrays.asList(DispatchBackStatusEnum.WAIT_SUBMIT.getCode(), DispatchBackStatusEnum.APPROVING.getCode()))});
        // Sized by the number of loaded bills, since there is at most one entry per bill.
        Map<Long, String> result = new HashMap<>(bills.length);
        // putIfAbsent keeps the first bill number found for each relation, so when there are
        // several other bills only one is reported.
        Arrays.stream(bills).filter(bill -> !ownIds.contains(bill.getPkValue()))
            .forEach(bill -> result.putIfAbsent(bill.getLong("bb_po_tid.id"), bill.getString("billno")));
        return result;
    }

    @Override
    public Map<Long, String> waitEffectValidator(ExtendedDataEntity[] entities) {
        // 任职记录取自身 id，单据取其任职 id
        List<Long> relIds = Arrays.stream(entities).map(ExtendedDataEntity::getDataEntity)
            .map(obj -> obj.getLong("ham_dispempposorgrel".equals(obj.getDataEntityType().getName()) ? "id"
                : "bb_po_tid.id"))
            .collect(Collectors.toList());
        // Only passed end bills on the same relations are loaded.
        DynamicObject[] endBills = BusinessDataServiceHelper.load("ham_dispatchendbill", "bb_po_tid,bb_po_enddate,isend",
            new QFilter[] {new QFilter("bb_po_tid.id", "in", relIds)
                .and("billstatus", "=", BillStatusEnum.STATUS_PASS.getCode())});
        Map<Long, String> result = new HashMap<>(endBills.length);
        // Ended bills (isend true) are dropped. Each remaining relation maps to its end date as
        // text, and the first bill found for a relation wins.
        Arrays.stream(endBills).filter(bill -> !bill.getBoolean("isend")).forEach(bill -> result
            .putIfAbsent(bill.getLong("bb_po_tid.id"), HRDateTimeUtils.formatDate(bill.getDate("bb_po_enddate"))));
        return result;
    }
}
