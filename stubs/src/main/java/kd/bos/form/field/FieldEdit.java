/* Stand-in of the platform host: the edit control of a field; focusing it is recorded on the view. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setFocus(boolean focus) {
        view.getRecords().add("focus: " + key + " " + focus);
    }
}
