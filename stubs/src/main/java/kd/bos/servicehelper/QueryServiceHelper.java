/* Stand-in of the platform host: plain queries on the in-memory entity store; reference fields give their ids. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, filters);
        return rows.isEmpty() ? null : flat(rows.get(0));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        EntityStore.find(entityName, filters).forEach(r -> rows.add(flat(r)));
        return rows;
    }

    public static boolean exists(String entityName, Object pk) {
        return !EntityStore.find(entityName, new QFilter[]{new QFilter("id", "=", pk)}).isEmpty();
    }

    private static DynamicObject flat(DynamicObject row) {
        DynamicObject flat = new DynamicObject(row.getEntityName());
        row.getValues().forEach((k, v) -> flat.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return flat;
    }
}
