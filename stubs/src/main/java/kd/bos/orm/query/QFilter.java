/* Stand-in of the platform host: a query condition, evaluated on the rows of the in-memory entity store. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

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

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        return ("ftlike".equals(cp) ? ftlike(row) : matches(row.get(property))) && ands.stream().allMatch(f -> f.test(row));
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
            case "!=":
            case "<>":
                return actual != null && !same(actual, value);
            case "is not null":
                return actual != null;
            case "like":
                return actual != null && like(actual);
            case "not like":
                return actual != null && !like(actual);
            // Operators not listed above throw here, such as ">", "<", ">=", "<=" and "is null",
            // which the platform's QFilter accepts.
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    /** SQL like: % any text, _ one character, ignoring case. */
    private boolean like(Object actual) {
        String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
    }

    /** Full-text search, the value being "field1,field2#text": some field contains the text, ignoring case. */
    private boolean ftlike(DynamicObject row) {
        String[] fieldsText = String.valueOf(value).split("#", 2);
        return java.util.Arrays.stream(fieldsText[0].split(",")).map(row::get)
                .anyMatch(v -> v != null && String.valueOf(v).toLowerCase().contains(fieldsText[1].toLowerCase()));
    }

    private boolean in(Object actual) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
        return options.stream().anyMatch(o -> same(actual, o));
    }

    private static boolean same(Object a, Object b) {
        Object left = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object right = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (right == QEmptyValue.value) {
            return left == null || "".equals(left);
        }
        left = left instanceof Boolean ? ((Boolean) left ? "1" : "0") : left;
        right = right instanceof Boolean ? ((Boolean) right ? "1" : "0") : right;
        return left == null ? right == null : right != null && String.valueOf(left).equals(String.valueOf(right));
    }
}
