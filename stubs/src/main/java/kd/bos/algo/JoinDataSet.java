/* Stand-in of the platform host: an inner join of two data sets on one field of each; finish() gives the selected fields. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pairs each left row with each right row whose key matches a non-null left key as text, ignoring
 * the join type. Each pair keeps only the selected fields, lowercased.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField.toLowerCase();
        this.rightField = rightField.toLowerCase();
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : left.getRows()) {
            for (Map<String, Object> r : right.getRows()) {
                if (l.get(leftField) != null && Objects.equals(String.valueOf(l.get(leftField)), String.valueOf(r.get(rightField)))) {
                    rows.add(joined(l, r));
                }
            }
        }
        return new DataSet(rows);
    }

    private Map<String, Object> joined(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : leftSelect) {
            row.put(field.toLowerCase(), l.get(field.toLowerCase()));
        }
        for (String field : rightSelect) {
            row.put(field.toLowerCase(), r.get(field.toLowerCase()));
        }
        return row;
    }
}
