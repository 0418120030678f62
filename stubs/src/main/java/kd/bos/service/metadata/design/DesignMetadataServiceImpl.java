/* Stand-in of the platform host: the designer's metadata service; the domain models are rows of bos_domainmodel {id: model type, data}. */
package kd.bos.service.metadata.design;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DesignMetadataServiceImpl {
    /** The domain model of the model type as JSON (null if the host has none). */
    public String getDomainModelOnlyEntity(String modelType) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelType, "bos_domainmodel");
        if (model == null) {
            return null;
        }
        Object data = model.get("data");
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }
}
