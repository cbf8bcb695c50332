/*
 * Unsubmit operation for the dispatch bill. It loads the status, order, audit and identifying
 * fields it needs. Inside the transaction it rolls back each bill's stage status through
 * DispatchBillStatusHandler, using a rollback key chosen from the bill's out/in order.
 */
package kd.hr.ham.opplugin.apply.dispatch;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.ham.business.domain.dispatch.handle.DispatchBillStatusHandler;
import kd.hr.ham.business.utils.StatusHandleUtils;
import kd.hr.ham.common.dispatch.enums.DispatchOrderEnum;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 反提交
 */
public final class DispatchBillUnSubmitOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(DispatchBillUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        super.onPreparePropertys(preparePropertysEventArgs);

        // These four fields drive the rollback key and the status handler; the rest are loaded
        // alongside them.
        final List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        fieldKeys.add("dispatchstatus");
        fieldKeys.add("disoutinorder");
        fieldKeys.add("outstatus");
        fieldKeys.add("instatus");

        //审批状态
        fieldKeys.add("auditstatus");

        //修改时间
        fieldKeys.add("modifytime");

        //修改人
        fieldKeys.add("modifier");

        //生效日期
        fieldKeys.add("startdate");

        //员工编号
        fieldKeys.add("bb_em_tid");

        //调动单号
        fieldKeys.add("billno");

        //状态
        fieldKeys.add("billstatus");

        //调动类型
        fieldKeys.add("affaction");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        // No validators are added beyond those of the base class.
        super.onAddValidators(addValidatorsEventArgs);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        final DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // Bills are handled one at a time, each with a new handler instance.
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            String dispatchOrder =dynamicObject.getString("disoutinorder");
            String statusHandleKey = getStatusHandleKey(dispatchOrder);
            StatusHandleUtils.handle(new DispatchBillStatusHandler(), statusHandleKey, dynamicObject);
        });
        LOGGER.info("end excutePersonChangeNotice cx");

    }



    /**
     * IN_2_OUT maps to in_fir_in_rollback and OUT_2_IN to out_fir_out_rollback; any other lookup
     * result leaves the key empty, and that empty key is still passed to the handler.
     */
    private String getStatusHandleKey(String dispatchOrder){
        DispatchOrderEnum dispatchOrderEnum = DispatchOrderEnum.getEnumByCode(dispatchOrder);
        String statusHandleKey="";
        if(dispatchOrderEnum==DispatchOrderEnum.IN_2_OUT){
            statusHandleKey="in_fir_in_rollback";
        }
        if(dispatchOrderEnum==DispatchOrderEnum.OUT_2_IN){
            statusHandleKey="out_fir_out_rollback";
        }
        return statusHandleKey;
    }
}
