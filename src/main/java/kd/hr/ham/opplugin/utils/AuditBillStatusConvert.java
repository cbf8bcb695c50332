/*
 * Converts the dispatch bill's status after the status flow: auditstatus follows billstatus.
 */
package kd.hr.ham.opplugin.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审核状态转换
 */
public final class AuditBillStatusConvert {

    private AuditBillStatusConvert() {
    }

    /**
     * 审核状态取单据状态
     */
    public static void updateAuditStatus(DynamicObject bill) {
        bill.set("auditstatus", bill.getString("billstatus"));
    }
}
