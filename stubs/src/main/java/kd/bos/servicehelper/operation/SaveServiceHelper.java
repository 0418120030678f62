/* Stand-in of the platform host: saves entity rows into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            EntityStore.save(row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
