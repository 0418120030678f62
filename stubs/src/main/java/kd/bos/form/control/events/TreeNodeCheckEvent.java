/* Stand-in of the platform host: tree nodes were ticked or unticked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeIds, Boolean checked) {
        super(source);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
