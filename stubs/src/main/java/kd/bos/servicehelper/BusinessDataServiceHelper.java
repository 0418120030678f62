/* Stand-in of the platform host: reads entity rows from the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** A new row of the entity, with a new id. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", EntityStore.newId());
        return row;
    }
}
