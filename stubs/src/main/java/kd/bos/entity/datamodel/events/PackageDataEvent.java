/* Stand-in of the platform host: one row of an entry grid is packed for the client; no-link keys show as plain text. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
