/* Stand-in of the platform host: a text field. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
