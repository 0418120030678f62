/* Stand-in of the platform host: a query condition, evaluated on the rows of the in-memory entity store. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        return matches(row.get(property)) && ands.stream().allMatch(f -> f.test(row));
    }

    public static Predicate<DynamicObject> all(QFilter[] filters) {
        return row -> filters == null || java.util.Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
        return options.stream().anyMatch(o -> same(actual, o));
    }

    private static boolean same(Object a, Object b) {
        Object left = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object right = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return left == null ? right == null : right != null && String.valueOf(left).equals(String.valueOf(right));
    }
}
