/* Stand-in of the platform host: the control of a field in form metadata. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
}
