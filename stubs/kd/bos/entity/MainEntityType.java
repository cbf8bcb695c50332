/*
 * Stand-in for the platform's form metadata: the form's fields in the order the metadata lists
 * them, the table that keeps its rows, and the plug-ins and validators bound to its operations.
 */
package kd.bos.entity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String tableName;

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    private final Properties bindings;

    MainEntityType(String name, String tableName, List<String> fields, Properties bindings) {
        super(name);
        this.tableName = tableName;
        this.bindings = bindings;
        fields.forEach(field -> allFields.put(field, () -> field));
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /**
     * 保存本表单数据行的表（外派调入、调出单的行在外派单表中）
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 操作绑定的插件类名，按绑定顺序
     */
    public List<String> getOperationPlugIns(String operationKey) {
        return split(bindings.getProperty("op." + operationKey));
    }

    /**
     * 操作绑定的业务规则校验器类名
     */
    public List<String> getOperationValidators(String operationKey) {
        return split(bindings.getProperty("validator." + operationKey));
    }

    static List<String> split(String names) {
        return names == null || names.trim().isEmpty() ? Collections.emptyList()
            : Arrays.asList(names.trim().split("\\s*,\\s*"));
    }
}
