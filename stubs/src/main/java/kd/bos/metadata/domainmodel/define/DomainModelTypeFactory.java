/* Stand-in of the platform host: hands out the domain model of a model type (see DesignMetadataServiceImpl). */
package kd.bos.metadata.domainmodel.define;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;

public class DomainModelTypeFactory {
    @SuppressWarnings("unchecked")
    public static DomainModelType getDomainModelType(String modelType, boolean onlyEntity) {
        String json = new DesignMetadataServiceImpl().getDomainModelOnlyEntity(modelType);
        return json == null ? null : MetaMap.wrap(JSON.parseObject(json, Map.class), DomainModelType.class);
    }
}
