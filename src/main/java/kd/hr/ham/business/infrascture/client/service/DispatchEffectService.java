/*
 * Hands dispatch bills to the person-change service and runs their effect: one change record
 * (hpfs_chgrecord) a bill, linked through the bill's affrecord, then the effect operation of the
 * bills' form. The effect plug-ins call back to mark the bills passed and to write the data before
 * and after the change onto each record.
 */
package kd.hr.ham.business.infrascture.client.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.ham.business.utils.OperationServiceUtils;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.ham.common.dispatch.utils.DispatchDateUtils;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * 外派生效服务
 */
public class DispatchEffectService {

    private static final Log LOGGER = LogFactory.getLog(DispatchEffectService.class);

    /**
     * Protected so that the back and change subclasses can be created, while other callers go
     * through getInstance.
     */
    protected DispatchEffectService() {
    }

    public static DispatchEffectService getInstance() {
        return new DispatchEffectService();
    }

    /**
     * 生成异动记录并执行单据的生效操作；空数组不处理
     */
    public void executeEffect(DynamicObject[] bills) {
        // An empty array returns before any record is created.
        if (bills.length == 0) {
            return;
        }
        // records[i] belongs to bills[i]. Each record's primary key exists before saving, so the
        // bill's affrecord can be set right away. The bills themselves are not saved here.
        DynamicObject[] records = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject("hpfs_chgrecord");
            records[i].set("billid", bills[i].getPkValue());
            records[i].set("billform", bills[i].getDataEntityType().getName());
            records[i].set("employee", bills[i].get("bb_em_tid"));
            records[i].set("affaction", bills[i].get("affaction"));
            bills[i].set("affrecord", records[i].getPkValue());
        }
        // The records are saved before the effect operation runs, so the record named by each
        // bill's affrecord already exists in the store at that point.
        SaveServiceHelper.save(records);
        OperateOption option = OperateOption.create();
        // Both flags are passed to the effect operation as the string "true".
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        OperationResult result = OperationServiceUtils.localInvokeOperation(bills, "effect", option);
        // The result is only logged; a failed effect is not thrown back to the caller.
        LOGGER.info("DispatchEffectService.executeEffect success:{}, errors:{}", result.isSuccess(),
            result.getAllErrorInfo());
    }

    /**
     * 单据生效：审核通过、生效时间为当前、待同步
     */
    public void updateDispatchBill(List<DynamicObject> bills) {
        // The statuses are set in memory only; the caller must save the bills.
        bills.forEach(bill -> {
            bill.set("billstatus", BillStatusEnum.STATUS_PASS.getCode());
            bill.set("effecttime", DispatchDateUtils.now());
            bill.set("synresult", SynResultEnum.WAIT_SYNCHRONIZE.getCode());
        });
    }

    /**
     * 在异动记录上写入模型实体变动前（人员当前外派信息，可为空）与变动后的数据，并保存
     */
    public void assembleAgreeHpfsParam(DynamicObject bill, DynamicObject chgRecord, Map<String, Object> model,
        Map<Long, DynamicObject> dispatchInfos) {
        // The model's number is used as the entity form name and must be a String, or the cast
        // fails.
        String entity = (String) model.get("number");
        DynamicObject after = BusinessDataServiceHelper.newDynamicObject(entity);
        after.set("employee", bill.get("bb_em_tid"));
        // 结束外派单取外派记录的开始日期与外派结束日期
        boolean endBill = "ham_dispatchendbill".equals(bill.getDataEntityType().getName());
        after.set("startdate", bill.get(endBill ? "bb_po_tid.startdate" : "startdate"));
        after.set("enddate", bill.get(endBill ? "bb_po_enddate" : "enddate"));
        chgRecord.set("entitynumber", entity);
        // dispatchInfos is looked up by the employee id; an employee with no entry gets null as
        // the before data.
        chgRecord.set("beforedata", dispatchInfos.get(bill.getLong("bb_em_tid")));
        chgRecord.set("afterdata", after);
        // Only the change record is saved; the bill is left to the caller.
        SaveServiceHelper.save(new DynamicObject[] {chgRecord});
    }
}
