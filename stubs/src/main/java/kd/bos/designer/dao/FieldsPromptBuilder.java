/*
 * Stand-in of the platform host: describes the fields of a designer page for the assistant, "name(key)" each, from the
 * entity metadata in the page's cache (cache_all_metadata); with must input, such fields are marked "name(key)*".
 */
package kd.bos.designer.dao;

import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.mvc.SessionManager;

public class FieldsPromptBuilder {
    public static String getDesc(String pageId) {
        return describe(pageId, false);
    }

    public static String getDescWithMustInput(String pageId) {
        return describe(pageId, true);
    }

    private static String describe(String pageId, boolean mustInput) {
        JSONObject content = JSON.parseObject(SessionManager.getCurrent().getView(pageId).getPageCache().get("cache_all_metadata"));
        Map<String, Object> entityMeta = content.getJSONObject("formmeta").getJSONObject("entitymeta");
        EntityMetadata metadata = (EntityMetadata) new MetadataSerializer(null).deserializeFromMap(entityMeta, null);
        return metadata.getItems().stream().filter(Field.class::isInstance).map(Field.class::cast)
                .map(f -> f.getName() + "(" + f.getKey() + ")" + (mustInput && f.isMustInput() ? "*" : ""))
                .collect(Collectors.joining(","));
    }
}
