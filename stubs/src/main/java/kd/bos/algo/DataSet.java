/* Stand-in of the platform host: the rows of a query, each a map of the selected fields. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
    }
}
