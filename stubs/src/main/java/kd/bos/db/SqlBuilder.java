/* Stand-in of the platform host: builds SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... parameters) {
        sql.append(text);
        for (Object parameter : parameters) {
            params.add(parameter instanceof SqlParameter ? ((SqlParameter) parameter).getValue() : parameter);
        }
        return this;
    }

    /** " field in (?, ?...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(Math.max(values.length, 1), "?"))).append(") ");
        if (values.length == 0) {
            params.add(null);
        }
        Collections.addAll(params, values);
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
