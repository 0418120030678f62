/* Stand-in of the platform host: turns the designer's form JSON map into form metadata. */
package kd.bos.metadata.dao.converter;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter {
    @SuppressWarnings("unchecked")
    public Object convertTo(Map<String, Object> formMeta) {
        return MetaMap.wrap(JSON.parseObject(JSON.toJSONString(formMeta), Map.class), FormMetadata.class);
    }
}
