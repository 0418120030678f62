/* Stand-in of the platform host: the in-memory store of entity rows, keyed by entity name, behind the service helpers. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    /** Ids that are unique within a run. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity.toLowerCase(), e -> new ArrayList<>());
    }

    /** Copies of the stored rows that pass the filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        return rows(entity).stream().filter(QFilter.all(filters)).map(DynamicObject::copy).collect(Collectors.toList());
    }

    /** Puts the row in, replacing a stored row with the same id. */
    public static void save(DynamicObject row) {
        List<DynamicObject> rows = rows(row.getEntityName());
        rows.removeIf(r -> r.getPkValue() != null && String.valueOf(r.getPkValue()).equals(String.valueOf(row.getPkValue())));
        rows.add(row.copy());
    }

    /** Copies of all rows, for a transaction to roll back to. */
    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new ConcurrentHashMap<>();
        ROWS.forEach((entity, rows) -> copy.put(entity, rows.stream().map(DynamicObject::copy).collect(Collectors.toList())));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Map<String, ?> snapshot) {
        ROWS.clear();
        ROWS.putAll((Map<String, List<DynamicObject>>) snapshot);
    }
}
