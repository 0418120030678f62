/*
 * Stand-in of the platform host: JSON (de)serialization, through fastjson. Maps and lists come back as plain
 * LinkedHashMap and ArrayList, in the order of the text.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return type == Map.class || type == List.class ? (T) plain(JSON.parse(json, Feature.OrderedField)) : JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return type == Map.class ? (List<T>) plain(JSON.parse(json, Feature.OrderedField)) : (List<T>) JSON.parseArray(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
