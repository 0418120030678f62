/* Stand-in of the platform host: the empty value of a query condition (null or ""). */
package kd.bos.orm.query;

public class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();
}
