/* Stand-in of the platform host: an entry grid is about to show its rows. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private final List<RowDataEntity> rows;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
