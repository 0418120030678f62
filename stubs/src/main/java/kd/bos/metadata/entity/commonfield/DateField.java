/* Stand-in of the platform host: a date field of entity metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<Object> {
}
