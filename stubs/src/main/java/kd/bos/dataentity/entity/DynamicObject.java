/* Stand-in of the platform host: an entity row that keeps the fields it is given (names are case-insensitive). */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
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

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
