/*
 * Stand-in of the platform host: the grid of an entry (its key is the entry's). Showing its rows (after the form's
 * lifecycle and on updateView) runs the bind-data and package-data listeners; cells a listener left without link and
 * the cell styles set are recorded on the view; a click on a linked cell reaches the hyperlink listeners. A row click
 * selects the row (focused, selected, the entry's current row) and reaches the row click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    /** Row -> the keys shown without link. */
    private final Map<Integer, List<String>> noLinks = new LinkedHashMap<>();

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

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The check-all box of a column: the listener has nothing to be called. */
    public void addColAllCheckedListener(EntryGridColAllCheckedListener listener) {
    }

    /** Column display settings (sorting, filtering) have nothing to show here. */
    public void setColumnProperty(String column, String property, Object value) {
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        if (!cellStyles.isEmpty()) {
            view.getRecords().add("cellStyle " + key + ": " + cellStyles);
        }
    }

    /** Host side: shows the entry's rows. */
    public void bindData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        List<RowDataEntity> rowData = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            rowData.add(new RowDataEntity(i, rows.get(i)));
        }
        dataBindListeners.forEach(l -> l.entryGridBindData(new EntryGridBindDataEvent(this, rowData)));
        noLinks.clear();
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent event = new PackageDataEvent(this, rows.get(i));
            packageDataListeners.forEach(l -> l.packageData(event));
            if (!event.getNoLinkKey().isEmpty()) {
                noLinks.put(i, event.getNoLinkKey());
                view.getRecords().add("nolink " + key + "[" + i + "]: " + event.getNoLinkKey());
            }
        }
    }

    /** Host side: the user clicks the link of a cell; a cell shown without link takes no click. */
    public void hyperLinkClick(String fieldName, int row) {
        if (noLinks.getOrDefault(row, List.of()).contains(fieldName)) {
            view.getRecords().add("no link: " + key + "[" + row + "]." + fieldName);
            return;
        }
        hyperClickListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row)));
    }
}
