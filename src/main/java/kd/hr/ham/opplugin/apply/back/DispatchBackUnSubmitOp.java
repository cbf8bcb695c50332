/*
 * Unsubmit operation that returns bills to an editable state. Only backstatus and billstatus are
 * loaded, since they are the only fields written. In the transaction each bill gets billstatus
 * staging and backstatus waiting-submit. No validators beyond the base class's are registered, and
 * the two log lines bracket the status reset.
 */
package kd.hr.ham.opplugin.apply.back;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.common.dispatch.enums.DispatchBackStatusEnum;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;

public final class DispatchBackUnSubmitOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchBackUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        super.onPreparePropertys(preparePropertysEventArgs);
        // Only these two fields are loaded, so any other field read or set in this operation must
        // also be added here.
        preparePropertysEventArgs.getFieldKeys().add("backstatus");
        preparePropertysEventArgs.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        LOGGER.info("start excutePersonChangeNotice cx");
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Both statuses are set together on every bill. billstatus uses the shared SDK bill-status
        // enum, while backstatus uses the dispatch-back enum.
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            dynamicObject.set("billstatus", BillStatusEnum.STATUS_STAGING.getCode());
            dynamicObject.set("backstatus", DispatchBackStatusEnum.WAIT_SUBMIT.getCode());
        });
        LOGGER.info("end excutePersonChangeNotice cx");
    }
}
