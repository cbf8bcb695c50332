/*
 * Runs an operation on bills from inside another operation and carries the nested result back.
 */
package kd.hr.ham.business.utils;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作调用工具
 */
public final class OperationServiceUtils {

    private OperationServiceUtils() {
    }

    /**
     * 在单据所属表单上执行操作
     */
    public static OperationResult localInvokeOperation(DynamicObject[] bills, String operationKey,
        OperateOption option) {
        // The form is read from the first bill's entity type, so bills must be non-empty and all
        // belong to that one form.
        return OperationServiceHelper.executeOperate(operationKey, bills[0].getDataEntityType().getName(), bills,
            option);
    }

    /**
     * 将嵌套操作的错误按映射后的主键并入本操作结果，嵌套失败则本操作失败
     */
    public static void batchInvokeEntryOperationResultHandle(OperationResult result, OperationResult nestedResult,
        Map<Long, Long> billPkToEntityPk) {
        // Each nested error is re-keyed through the map from nested primary key to this
        // operation's key. A key absent from the map gives an error with a null key, since Map.get
        // returns null.
        nestedResult.getAllErrorInfo().forEach(error -> result
            .addErrorInfo(new OperateErrorInfo(billPkToEntityPk.get(error.getPkValue()), error.getMessage())));
        // Success is only ever cleared here, never set, so a result that has already failed stays
        // failed.
        if (!nestedResult.isSuccess()) {
            result.setSuccess(false);
        }
    }
}
