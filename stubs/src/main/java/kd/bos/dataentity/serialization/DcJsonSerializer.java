/*
 * Stand-in of the platform host: turns a metadata bean into its designer JSON map: its set fields (its own and its
 * super classes') under PascalCase names, nested beans likewise, and "_Type_" naming its class.
 */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DcJsonSerializer {
    public DcJsonSerializer(ListDcxmlBinder binder) {
    }

    public Map<String, Object> serializeToMap(Object bean, Object baseObject) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", bean.getClass().getSimpleName());
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    if (value != null) {
                        map.putIfAbsent(Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1), value(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    private Object value(Object value) {
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(value(v)));
            return list;
        }
        boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map;
        return plain ? value : serializeToMap(value, null);
    }
}
