/* Stand-in of the platform host: turns entity metadata into its designer JSON map and back (through fastjson). */
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataSerializer {
    private final DomainModelBinder binder = new DomainModelBinder();

    public MetadataSerializer(String modelType) {
    }

    public Object getBinder() {
        return binder;
    }

    /** A copy of the element's map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object element) {
        return JSON.parseObject(JSON.toJSONString(((MetaMap) element).getData()), Map.class);
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, Object> map, Object baseObject) {
        return MetaMap.wrap(JSON.parseObject(JSON.toJSONString(map), Map.class), EntityMetadata.class);
    }
}
