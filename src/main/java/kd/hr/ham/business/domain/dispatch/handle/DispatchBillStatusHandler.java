/*
 * The dispatch bill's status flow as one table: each key (order_side_event) gives the values of
 * outstatus, instatus, billstatus and dispatchstatus; null leaves that field as it is. The in-first
 * (in_fir_) rows are the out-first (out_fir_) rows with the in and out sides swapped.
 */
package kd.hr.ham.business.domain.dispatch.handle;

import static kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum.APPROVED_DISPATCHIN;
import static kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum.APPROVING_DISPATCHIN;
import static kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum.NOTPASS_DISPATCHIN;
import static kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum.SUSPEND_DISPATCHALL;
import static kd.hr.ham.common.dispatch.enums.DispatchInStatusEnum.WAITSUBMIT_DISPATCHIN;
import static kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum.APPROVED_DISPATCHOUT;
import static kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum.APPROVING_DISPATCHOUT;
import static kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum.NOTPASS_DISPATCHOUT;
import static kd.hr.ham.common.dispatch.enums.DispatchOutStatusEnum.WAITSUBMIT_DISPATCHOUT;
import static kd.hr.ham.common.dispatch.enums.DispatchStatusEnum.APPROVING_DISPATCH;
import static kd.hr.ham.common.dispatch.enums.DispatchStatusEnum.STOPED_DISPATCH;
import static kd.hr.ham.common.dispatch.enums.DispatchStatusEnum.WAIT_DISPATCH;
import static kd.sdk.hr.hlcm.common.enums.BillStatusEnum.STATUS_APPROVED;
import static kd.sdk.hr.hlcm.common.enums.BillStatusEnum.STATUS_NO_PASS;
import static kd.sdk.hr.hlcm.common.enums.BillStatusEnum.STATUS_PASS;
import static kd.sdk.hr.hlcm.common.enums.BillStatusEnum.STATUS_RESUBMIT;
import static kd.sdk.hr.hlcm.common.enums.BillStatusEnum.STATUS_STAGING;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外派单状态流转
 */
public class DispatchBillStatusHandler {

    /** 表中各列对应的字段：调出状态、调入状态、单据状态、外派状态 */
    private static final String[] FIELDS = {"outstatus", "instatus", "billstatus", "dispatchstatus"};

    /**
     * Maps each flow key to four values in FIELDS order. There are 22 rows; a capacity of 32 gives
     * a resize threshold of 24, so the static block never triggers a resize.
     */
    private static final Map<String, String[]> FLOW = new HashMap<>(32);

    static {
        // 先调出、后调入: row(key, outstatus, instatus, billstatus, dispatchstatus)
        row("out_fir_out_work_approving", APPROVING_DISPATCHOUT.getCode(), null, STATUS_APPROVED.getCode(),
            APPROVING_DISPATCH.getCode());
        // A first-level reject sends the out side back to waiting for submit and the bill to
        // resubmit, leaving dispatchstatus as it was.
        row("out_fir_out_work_fir_reject", WAITSUBMIT_DISPATCHOUT.getCode(), null, STATUS_RESUBMIT.getCode(), null);
        // The out side's last pass opens the in side by setting it to waiting for submit.
        // billstatus is left unchanged here, so the bill only reaches STATUS_PASS through the in
        // side's last pass.
        row("out_fir_out_work_last_pass", APPROVED_DISPATCHOUT.getCode(), WAITSUBMIT_DISPATCHIN.getCode(), null, null);
        row("out_fir_out_work_no_pass", NOTPASS_DISPATCHOUT.getCode(), null, STATUS_NO_PASS.getCode(),
            STOPED_DISPATCH.getCode());
        // The in-side approving and reject rows change only instatus.
        row("out_fir_in_work_approving", null, APPROVING_DISPATCHIN.getCode(), null, null);
        row("out_fir_in_work_fir_reject", null, WAITSUBMIT_DISPATCHIN.getCode(), null, null);
        row("out_fir_in_work_last_pass", null, APPROVED_DISPATCHIN.getCode(), STATUS_PASS.getCode(), null);
        row("out_fir_in_work_no_pass", null, NOTPASS_DISPATCHIN.getCode(), STATUS_NO_PASS.getCode(),
            STOPED_DISPATCH.getCode());
        // A stop row suspends only its own side; billstatus and dispatchstatus are left as they
        // are.
        row("out_fir_out_stop", SUSPEND_DISPATCHALL.getCode(), null, null, null);
        row("out_fir_in_stop", null, SUSPEND_DISPATCHALL.getCode(), null, null);
        // A rollback resets the out side, returns the bill to staging and the dispatch to waiting,
        // and leaves instatus untouched.
        row("out_fir_out_rollback", WAITSUBMIT_DISPATCHOUT.getCode(), null, STATUS_STAGING.getCode(),
            WAIT_DISPATCH.getCode());
        // 先调入、后调出
        row("in_fir_in_work_approving", null, APPROVING_DISPATCHIN.getCode(), STATUS_APPROVED.getCode(),
            APPROVING_DISPATCH.getCode());
        row("in_fir_in_work_fir_reject", null, WAITSUBMIT_DISPATCHIN.getCode(), STATUS_RESUBMIT.getCode(), null);
        // The in side's last pass sets the out side to waiting for submit, leaving the bill and
        // dispatch statuses as they are.
        row("in_fir_in_work_last_pass", WAITSUBMIT_DISPATCHOUT.getCode(), APPROVED_DISPATCHIN.getCode(), null, null);
        row("in_fir_in_work_no_pass", null, NOTPASS_DISPATCHIN.getCode(), STATUS_NO_PASS.getCode(),
            STOPED_DISPATCH.getCode());
        row("in_fir_out_work_approving", APPROVING_DISPATCHOUT.getCode(), null, null, null);
        row("in_fir_out_work_fir_reject", WAITSUBMIT_DISPATCHOUT.getCode(), null, null, null);
        // The bill reaches STATUS_PASS only when the second side, the out side, passes its last
        // level.
        row("in_fir_out_work_last_pass", APPROVED_DISPATCHOUT.getCode(), null, STATUS_PASS.getCode(), null);
        row("in_fir_out_work_no_pass", NOTPASS_DISPATCHOUT.getCode(), null, STATUS_NO_PASS.getCode(),
            STOPED_DISPATCH.getCode());
        row("in_fir_in_stop", null, SUSPEND_DISPATCHALL.getCode(), null, null);
        row("in_fir_out_stop", SUSPEND_DISPATCHALL.getCode(), null, null, null);
        row("in_fir_in_rollback", null, WAITSUBMIT_DISPATCHIN.getCode(), STATUS_STAGING.getCode(),
            WAIT_DISPATCH.getCode());
    }

    /**
     * A repeated key would replace the earlier row, because HashMap.put keeps the last value.
     */
    private static void row(String key, String outStatus, String inStatus, String billStatus, String dispatchStatus) {
        FLOW.put(key, new String[]{outStatus, inStatus, billStatus, dispatchStatus});
    }

    /**
     * 按状态流转编码设置单据的各状态字段
     *
     * @return false when the key has no row, the bill then stays unchanged
     */
    public boolean handle(String key, DynamicObject bill) {
        // An unknown key, or a null key (HashMap allows null lookups), finds no row, and the
        // method returns false.
        String[] values = FLOW.get(key);
        if (values == null) {
            return false;
        }
        // Only non-null values are written. For example, in_fir_in_work_last_pass sets outstatus
        // and instatus and leaves billstatus and dispatchstatus alone. The bill is not saved here.
        for (int i = 0; i < FIELDS.length; i++) {
            if (values[i] != null) {
                bill.set(FIELDS[i], values[i]);
            }
        }
        return true;
    }
}
