/* Stand-in of the platform host: an entity row that keeps the fields it is given (names are case-insensitive). */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObjectType type;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(DynamicObjectType type) {
        this(type.getName());
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.type = type;
        copy.values.putAll(values);
        return copy;
    }

    /** "x_id" of a reference field x gives the id of the referenced row. */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (!values.containsKey(key) && key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    public java.util.Date getDate(String name) {
        return (java.util.Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(String.valueOf(value));
    }

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
