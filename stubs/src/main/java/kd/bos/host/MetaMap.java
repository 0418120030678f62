/*
 * Stand-in of the platform host: a metadata element kept as its designer JSON map (PascalCase keys; "_Type_" names
 * the element's class). Reading a list of elements wraps the maps themselves, so a change on an element is a change
 * of the map it came from.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MetaMap {
    private static final String[] PACKAGES = {"kd.bos.metadata.entity.", "kd.bos.metadata.entity.commonfield.",
        "kd.bos.metadata.entity.operation.", "kd.bos.metadata.form.", "kd.bos.metadata.form.control.",
        "kd.bos.metadata.form.cardentry.", "kd.bos.metadata.form.rule.", "kd.bos.metadata.list.", "kd.bos.metadata."};
    protected Map<String, Object> data = new LinkedHashMap<>();

    public String getId() {
        return str("Id");
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The element of the class that the map's "_Type_" names (or the given base class) over the map. */
    @SuppressWarnings("unchecked")
    public static <T extends MetaMap> T wrap(Map<String, Object> map, Class<T> base) {
        Class<?> type = base;
        for (String pkg : PACKAGES) {
            try {
                Class<?> named = Class.forName(pkg + map.get("_Type_"));
                if (base.isAssignableFrom(named)) {
                    type = named;
                    break;
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        try {
            T element = (T) type.getDeclaredConstructor().newInstance();
            element.data = map;
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends MetaMap> List<T> list(String key, Class<T> base) {
        List<T> elements = new ArrayList<>();
        Object maps = data.get(key);
        if (maps instanceof List) {
            ((List<Map<String, Object>>) maps).forEach(m -> elements.add(wrap(m, base)));
        }
        return elements;
    }

    protected String str(String key) {
        Object value = data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    protected boolean bool(String key) {
        return Boolean.parseBoolean(String.valueOf(data.get(key)));
    }

    protected LocaleString locale(String key) {
        Object value = data.get(key);
        return value == null ? null : new LocaleString(String.valueOf(value));
    }
}
