/* Stand-in of the platform host: plain queries on the in-memory entity store; reference fields give their ids. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, filters);
        return rows.isEmpty() ? null : flat(rows.get(0));
    }

    /**
     * selectFields and orderBy are ignored here, as in queryOne: rows keep all their fields, in
     * store order.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        EntityStore.find(entityName, filters).forEach(r -> rows.add(flat(r)));
        return rows;
    }

    /** The selected fields of the rows, ordered by one field ("field [asc|desc]"). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[] fields = Arrays.stream(selectFields.split(",")).map(f -> f.trim().toLowerCase()).toArray(String[]::new);
        List<Map<String, Object>> rows = EntityStore.find(entityName, filters).stream().map(r -> {
            DynamicObject row = flat(r);
            Map<String, Object> values = new LinkedHashMap<>();
            Arrays.stream(fields).forEach(f -> values.put(f, row.get(f)));
            return values;
        }).collect(Collectors.toList());
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().toLowerCase().split("\\s+");
            // Values compare as text, so 10 sorts before 9, and only the first field counts,
            // unlike the platform's typed, multi-field order.
            Comparator<Map<String, Object>> byField = Comparator.comparing(r -> String.valueOf(r.get(order[0])));
            rows.sort(order.length > 1 && "desc".equals(order[1]) ? byField.reversed() : byField);
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, Object pk) {
        return !EntityStore.find(entityName, new QFilter[]{new QFilter("id", "=", pk)}).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    private static DynamicObject flat(DynamicObject row) {
        DynamicObject flat = new DynamicObject(row.getEntityName());
        row.getValues().forEach((k, v) -> flat.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return flat;
    }
}
