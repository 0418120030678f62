/* Stand-in of the platform host: the control of an entry field in form metadata. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
