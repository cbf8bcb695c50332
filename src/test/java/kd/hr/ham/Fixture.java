/*
 * Shared test data and the platform's way of running an operation: bills are read back from the
 * store as the form asks for them and handed to OperationServiceHelper.executeOperate.
 */
package kd.hr.ham;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.ham.example.DispatchExample;

public final class Fixture {

    private Fixture() {
    }

    /**
     * Empties the store and puts the example's data in: returns its in-first dispatch bill in draft.
     */
    public static DynamicObject reset() {
        return DispatchExample.putData();
    }

    /**
     * A stored copy of the bill under a new id and bill number, with the given fields changed.
     */
    public static DynamicObject copy(DynamicObject bill, Object... nameValues) {
        DynamicObject copy = bill.copy(bill.getDataEntityType());
        long id = (Long) BusinessDataServiceHelper.newDynamicObject("ham_dispatch").getPkValue();
        copy.set("id", id);
        copy.set("billno", "NO-" + id);
        for (int i = 0; i < nameValues.length; i += 2) {
            copy.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {copy});
        return copy;
    }

    public static OperationResult run(String operationKey, String form, DynamicObject... bills) {
        return run(operationKey, form, OperateOption.create(), bills);
    }

    public static OperationResult run(String operationKey, String form, OperateOption option, DynamicObject... bills) {
        DynamicObject[] loaded = Arrays.stream(bills).map(bill -> {
            DynamicObject stored = load(form, bill);
            return stored == null ? bill : stored;
        }).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(operationKey, form, loaded, option);
    }

    public static DynamicObject load(String form, DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), form);
    }

    public static List<String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
