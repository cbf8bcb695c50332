/*
 * Runs a status handler for a key on a bill; an empty or unknown key changes nothing and is logged.
 */
package kd.hr.ham.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.handle.DispatchBillStatusHandler;

/**
 * 状态流转工具
 */
public final class StatusHandleUtils {

    private static final Log LOG = LogFactory.getLog(StatusHandleUtils.class);

    private StatusHandleUtils() {
    }

    /**
     * 按状态流转编码变更单据状态
     */
    public static void handle(DispatchBillStatusHandler handler, String key, DynamicObject bill) {
        if (!handler.handle(key, bill)) {
            LOG.warn("StatusHandleUtils no status flow: key-{}, billId-{}", key, bill.getPkValue());
        }
    }
}
