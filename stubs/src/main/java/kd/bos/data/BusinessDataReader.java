/* Stand-in of the platform host: reads entity rows from the in-memory store; an ORM type gets its bean. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        return row == null || type.getBeanType() == null ? row : JSON.parseObject(row.toString(), type.getBeanType());
    }

    /** The rows with these ids, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, DynamicObjectType type) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        EntityStore.find(type.getName(), new QFilter[]{new QFilter("id", "in", ids)}).forEach(r -> rows.put(r.getPkValue(), r));
        return rows;
    }
}
