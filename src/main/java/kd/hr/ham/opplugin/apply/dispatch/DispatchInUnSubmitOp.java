/*
 * Withdraws the in-side submission of dispatch bills. For each bill, it queries a fixed set of
 * fields from storage, resets statuses on that copy according to the dispatch order, and saves the
 * copy. The operation's own entities are saved afterwards in one batch.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBillService;
import kd.hr.ham.common.dispatch.enums.DispatchAuditStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.ham.common.dispatch.enums.DispatchStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class DispatchInUnSubmitOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchInUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs propertysEventArgs) {
        // All ham_dispatch fields are loaded, including disoutinorder, which is read below.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ham_dispatch");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        propertysEventArgs.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // Status changes are written to this freshly queried copy, not to the operation's
            // entity, so only the listed fields are present on it.
            String select = "id,billno,submitnoticstatus,stopnoticstatus,effectstatus,effecttime,disoutinorder,auditstatus,outstatus,instatus,dispatchstatus,terminatersn,bb_em_tid,startdate,billstatus,terminateuser,terminatetime";
            DynamicObject bill = IDispatchBillService.getInstance().queryOne(select, dynamicObject.getPkValue());
            String dispatchOrder = dynamicObject.getString("disoutinorder");
            // 先调入、后调出
            if (HRStringUtils.equals(dispatchOrder,DispatchOrderEnum.IN_2_OUT.getOrder())) {
                bill.set("billstatus",DispatchAuditStatusEnum.TEMPSTORAGE.getCode());
                bill.set("dispatchstatus", DispatchStatusEnum.WAIT_DISPATCH.getCode());
                bill.set("instatus", DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN.getCode());
            } else {
                // 调入状态：待提交调入
                bill.set("instatus", DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN.getCode());
            }
            IDispatchBillService.getInstance().save(bill);
        });
        // Saves the operation's entities in one batch after every queried copy has been saved.
        IDispatchBillService.getInstance().save(dataEntities);
        LOGGER.info("end excutePersonChangeNotice cx");
    }
}
