/* Stand-in of the platform host: a named, typed SQL parameter. */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /** Only the value reaches the database here. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
