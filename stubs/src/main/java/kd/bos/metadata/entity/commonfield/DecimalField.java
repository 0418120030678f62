/* Stand-in of the platform host: a decimal field of entity metadata. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
}
