/* Stand-in of the platform host: the page cache of a view, a map of strings. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return values;
    }
}
