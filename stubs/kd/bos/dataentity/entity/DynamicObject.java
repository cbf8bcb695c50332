/*
 * Stand-in for the platform's data object: an object of a named type holding its properties by
 * name, with dotted-path reads through referenced objects and tracking of the properties set.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Set<String> changed = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * 按名称取值，带点的名称逐级穿过引用对象，途中为空则返回空
     */
    public Object get(String name) {
        // A name the object does not hold gives null here, and set accepts any name. This is
        // unlike the platform's DynamicObject, which throws for a property that its type does not
        // declare.
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value
            : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(type.getName() + "." + name));
        }
        // 行可能被增改，读取即视为设置
        set(name, value);
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    /**
     * 存储用：当前全部属性
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * 存储用：自上次读出或保存以来设置过的属性，取出即清空
     */
    public Set<String> takeChangedProperties() {
        Set<String> taken = new HashSet<>(changed);
        changed.clear();
        return taken;
    }

    /**
     * 存储用：深拷贝为指定类型的新对象，拷贝不带变更标记
     */
    public DynamicObject copy(DynamicObjectType copyType) {
        DynamicObject copy = new DynamicObject(copyType);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.copy(object.type);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowType());
            rows.forEach(row -> copy.add(row.copy(row.type)));
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
