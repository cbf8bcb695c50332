/*
 * Stand-in for the platform's validator base: the batch, option and operation key handed in, and
 * the errors it adds; a fatal error stops the whole batch.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private String operateKey;

    private final List<Object[]> errors = new ArrayList<>();

    private boolean fatal;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[] {dataEntity, message});
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
        fatal = true;
    }

    /**
     * 宿主用：交给校验器本批单据、选项和操作
     */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
    }

    /**
     * 宿主用：每条错误为 {ExtendedDataEntity, message}
     */
    public List<Object[]> getErrors() {
        return errors;
    }

    public boolean isFatal() {
        return fatal;
    }
}
