/*
 * Builds the end-of-dispatch bill (ham_dispatchendbill) of an employee position relation.
 */
package kd.hr.ham.business.domain.dispatch.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

/**
 * 外派服务帮助类
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * 生成暂存的结束外派单（不保存）：结束日期即最后工作日，次日生效
     *
     * @param empPosOrgRel 外派任职记录
     * @param affaction 变动操作
     * @param endDate 外派结束日期
     * @return 结束外派单
     */
    public static DynamicObject genDispatchEndBill(DynamicObject empPosOrgRel, DynamicObject affaction, Date endDate) {
        // The new object already has its primary key, which the bill number uses.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ham_dispatchendbill");
        bill.set("billno", "JSWP-" + bill.getPkValue());
        bill.set("bb_po_tid", empPosOrgRel);
        bill.set("bb_em_tid", empPosOrgRel.get("employee"));
        bill.set("bb_po_enddate", endDate);
        bill.set("lastworkdate", endDate);
        // The bill takes effect the day after the end date, so an end on day D gives an effective
        // date of D+1.
        bill.set("b_effectivedate", HRDateTimeUtils.addDay(endDate, 1L));
        bill.set("affaction", affaction);
        bill.set("billstatus", BillStatusEnum.STATUS_STAGING.getCode());
        // Once such a bill is passed, isend false keeps it in waitEffectValidator's results until
        // isend is set. The bill is returned without being saved.
        bill.set("isend", Boolean.FALSE);
        return bill;
    }
}
