/* Stand-in of the platform host: reads one entity row from the in-memory store; an ORM type gets its bean. */
package kd.bos.data;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        return row == null || type.getBeanType() == null ? row : JSON.parseObject(row.toString(), type.getBeanType());
    }
}
