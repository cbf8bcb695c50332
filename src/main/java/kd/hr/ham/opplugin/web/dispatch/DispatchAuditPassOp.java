/*
 * Runs the follow-up effect step once dispatch bills pass audit. The prepare hook widens the
 * loaded fields to every field of ham_dispatchinfochg. After the audit transaction, the bills are
 * reloaded with all ham_dispatch properties and passed to the effect operation of either
 * ham_dispatchin or ham_dispatchout, chosen by the first bill's disoutinorder value. Both nested
 * calls skip right and data-permission checks through operation variables.
 */
package kd.hr.ham.opplugin.web.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.utils.HamEntityFieldUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * @description 外派-审核通过 opplugin
 */
public class DispatchAuditPassOp extends HRCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatchinfochg");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Every field key of ham_dispatchinfochg is added after the base class's keys, so the
        // steps that follow find all of them loaded on the audited bills.
        e.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // An empty batch returns before any query or nested operation starts.
        if (bills.length == 0) {
            return;
        }
        // Only the first bill's order is read, and the whole batch follows that one branch, so a
        // batch with mixed orders is handled by the first bill's order.
        String order = bills[0].getString("disoutinorder");
        OperateOption option = OperateOption.create();
        // The same option object carries both flags into whichever effect operation runs below.
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // 内转外
        if(HRStringUtils.equals(order, DispatchOrderEnum.IN_2_OUT.getOrder())){
            Set<Long> effectBillIds = Arrays.stream(bills)
                    .map((dy -> dy.getLong("id")))
                    .collect(Collectors.toSet());
            // Bills are queried again by id rather than passed on as they are, so the effect
            // operation gets every ham_dispatch property and not only those loaded for the audit.
            DynamicObject[] effectBills = IDispatchBillService.getInstance().query
                    (HamEntityFieldUtils.getAllProperties("ham_dispatch"), new QFilter[]{new QFilter("id",
                            "in", effectBillIds)});
            // 生效
            OperationServiceHelper.executeOperate("effect", "ham_dispatchin",
                    effectBills, option);
        }
        // 外转内
        if (HRStringUtils.equals(order, DispatchOrderEnum.OUT_2_IN.getOrder())) {
            Set<Long> effectBillIds = Arrays.stream(bills)
                    .map((dy -> dy.getLong("id")))
                    .collect(Collectors.toSet());
            DynamicObject[] effectBills = IDispatchBillService.getInstance().query
                    (HamEntityFieldUtils.getAllProperties("ham_dispatch"), new QFilter[]{new QFilter("id",
                            "in", effectBillIds)});
            // 生效
            OperationServiceHelper.executeOperate("effect", "ham_dispatchout",
                    effectBills, option);
        }
    }
}
