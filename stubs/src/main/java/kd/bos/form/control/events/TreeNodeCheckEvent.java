/* Stand-in of the platform host: tree nodes were ticked or unticked. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private final Object nodeIds;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeIds, Boolean checked) {
        super(source);
        this.nodeIds = nodeIds;
        this.checked = checked;
    }

    public Object getNodeIds() {
        return nodeIds;
    }

    public Boolean getChecked() {
        return checked;
    }
}
