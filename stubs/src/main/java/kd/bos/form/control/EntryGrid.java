/* Stand-in of the platform host: the grid of an entry (its key is the entry's). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Selects the row: it becomes the focused row and the entry's current row. */
    public void selectRows(int row) {
        getEntryState().setFocusRow(row);
        getEntryState().setSelectedRows(new int[]{row});
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    /** Host side: the user clicks a row. */
    public void clickRow(int row) {
        selectRows(row);
        rowClickListeners.forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }
}
