/* Stand-in of the platform host: reads entity rows from the in-memory store (all fields, whatever is selected). */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(EntityStore.find(entityName, new QFilter[]{new QFilter("id", "=", pk)}));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(EntityStore.find(entityName, filters));
    }

    /**
     * Both loadSingleFromCache forms that take a pk only call loadSingle, so nothing is cached and
     * each call reads the store again.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(EntityStore.find(entityName, filters));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(EntityStore.find(entityName, filters));
    }

    /** A new row of the entity, with a new id. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", EntityStore.newId());
        return row;
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
