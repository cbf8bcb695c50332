/*
 * Stand-in for the platform's operation service: runs an operation on a form as the platform
 * does, with the plug-ins and business-rule validators that the form metadata binds to it.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String form, DynamicObject[] bills,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        if (!option.containsVariable("entitynumber")) {
            option.setVariableValue("entitynumber", form);
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = type.getOperationPlugIns(operationKey).stream()
            .map(name -> (AbstractOperationServicePlugIn) newInstance(name)).collect(Collectors.toList());
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setOption(option);
            plugIn.setOperationResult(result);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(addValidators);
        }
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        type.getOperationValidators(operationKey).forEach(name -> validators.add((AbstractValidator) newInstance(name)));

        List<DynamicObject> left = new ArrayList<>(Arrays.asList(bills));
        ExtendedDataEntity[] entities = IntStream.range(0, bills.length)
            .mapToObj(i -> new ExtendedDataEntity(bills[i], i)).toArray(ExtendedDataEntity[]::new);
        Set<DynamicObject> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : bills.length == 0 ? Collections.<AbstractValidator>emptyList() : validators) {
            validator.preparePropertys();
            validator.initialize(entities, option, operationKey);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                DynamicObject bill = ((ExtendedDataEntity) error[0]).getDataEntity();
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), (String) error[1]));
                refused.add(bill);
            }
            if (validator.isFatal()) {
                left.clear();
            }
        }
        left.removeIf(refused::contains);
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (left.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = left.toArray(new DynamicObject[0]);
        plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, dataEntities)));
        plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities)));
        // Bills are written through SaveServiceHelper whatever the operation key is, with no
        // transaction around the plug-in calls, so a plug-in that throws later leaves the save in
        // place; the platform carries out the operation's own kind of action inside a transaction.
        SaveServiceHelper.save(dataEntities);
        plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities)));
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities)));
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
            if ("submit".equals(operationKey)) {
                WorkflowServiceHelper.start(String.valueOf(bill.getPkValue()));
            }
        }
        return result;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
