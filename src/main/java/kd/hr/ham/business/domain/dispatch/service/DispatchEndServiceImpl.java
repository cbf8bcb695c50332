/*
 * The end-of-dispatch bill service over the store; a dispatch cannot be ended while a return of it
 * (ham_dispback) is in approval.
 */
package kd.hr.ham.business.domain.dispatch.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.ham.common.dispatch.utils.HamEntityFieldUtils;

/**
 * 结束外派单服务实现
 */
public class DispatchEndServiceImpl implements IDispatchEndService {

    private static final String FORM = "ham_dispatchendbill";

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        // Loads every property of the form, whatever the caller needs.
        return BusinessDataServiceHelper.load(FORM, HamEntityFieldUtils.getAllProperties(FORM), filters);
    }

    @Override
    public void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    @Override
    public Map<Long, List<String>> validateEndDispatchInTransit(ExtendedDataEntity[] entities) {
        // The entities' own ids are used as relation ids, so the entities here are the position
        // relation records themselves.
        List<Long> relIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("id"))
            .collect(Collectors.toList());
        // Only back bills in approval block an end; back bills waiting for submit do not.
        DynamicObject[] backBills = BusinessDataServiceHelper.load("ham_dispback", "billno,bb_po_tid",
            new QFilter[] {new QFilter("bb_po_tid.id", "in", relIds)
                .and("backstatus", "=", DispatchBackStatusEnum.APPROVING.getCode())});
        // Each in-approval back bill gives one message under its relation. Relations without such
        // bills get no entry.
        return Arrays.stream(backBills).collect(Collectors.groupingBy(bill -> bill.getLong("bb_po_tid.id"),
            Collectors.mapping(bill -> ResManager.loadKDString("外派回迁单（{0}）审批中，不可结束外派。",
                "DispatchEndServiceImpl_0", "hr-ham-business", bill.getString("billno")), Collectors.toList())));
    }
}
