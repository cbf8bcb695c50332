/*
 * Handles submit-and-effect for dispatch-back bills inside the transaction. It keeps only the
 * bills whose effective date is today or earlier, comparing whole days, marks them as having no
 * workflow with synresult waiting, and passes them to changeToBoId. Bills with a null or future
 * effective date are left untouched.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.ham.business.domain.dispatch.service.IDispatchBackBillService;
import kd.hr.ham.common.dispatch.enums.SynResultEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class DispatchBackSubmitAndEffectOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        doSubmitAndEffect(args);
    }

    private void doSubmitAndEffect(BeginOperationTransactionArgs args) {
        DynamicObject[] bills = args.getDataEntities();
        DynamicObject[] effectBills = Arrays.stream(bills).filter(bill -> {
            Date effectDate = bill.getDate("b_effectivedate");
            // A bill with no effective date is never treated as due.
            if (effectDate == null) {
                return false;
            }
            // Both dates are truncated before comparing, so only the day counts. For example, a
            // bill effective later today is still selected.
            effectDate = HRDateTimeUtils.truncateDate(effectDate);
            Date now = HRDateTimeUtils.truncateDate(new Date());
            return HRDateTimeUtils.dayAfter(now, effectDate) || HRDateTimeUtils.dayEquals(now, effectDate);
        }).toArray(DynamicObject[]::new);

        Arrays.stream(effectBills).forEach(effectBill -> {
            effectBill.set("isexistsworkflow", Boolean.FALSE);
            effectBill.set("synresult", SynResultEnum.WAIT_SYNCHRONIZE.getCode());
        });
        // Only the filtered bills are passed, and the array may be empty when no bill is due.
        IDispatchBackBillService.getInstance().changeToBoId(effectBills);
    }
}
