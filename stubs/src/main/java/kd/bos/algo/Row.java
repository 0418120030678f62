/* Stand-in of the platform host: one row of a data set. */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }
}
