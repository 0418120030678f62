/*
 * Stand-in of the platform host: the data model of a view. Header fields live on one DynamicObject; entry fields on
 * the rows of their entry, which the host declares with entry(name, fields...). Names are case-insensitive. A value
 * set outside beginInit/endInit reaches the plug-ins' propertyChanged.
 */
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public class IDataModel {
    private final IFormView view;
    private final DynamicObject dataEntity = new DynamicObject("model");
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    /** Entry field -> its entry. */
    private final Map<String, String> entryFields = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private boolean initializing;
    private boolean dataChanged;

    public IDataModel(IFormView view) {
        this.view = view;
    }

    /** Host side: declares an entry and its fields. */
    public void entry(String entryKey, String... fields) {
        for (String field : fields) {
            entryFields.put(field.toLowerCase(), entryKey.toLowerCase());
        }
        getEntryEntity(entryKey);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.computeIfAbsent(entryKey.toLowerCase(), k -> new DynamicObjectCollection());
    }

    public Object getValue(String key) {
        String entry = entryFields.get(key.toLowerCase());
        return entry == null ? dataEntity.get(key) : getValue(key, currentRows.getOrDefault(entry, 0));
    }

    public Object getValue(String key, int row) {
        String entry = entryFields.get(key.toLowerCase());
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        String entry = entryFields.get(key.toLowerCase());
        setValue(key, value, entry == null ? -1 : currentRows.getOrDefault(entry, 0));
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryFields.get(key.toLowerCase());
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry).get(row);
        Object old = target.get(key);
        target.set(key, value);
        if (!initializing) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(entry == null ? -1 : row, target, old, value)});
            view.getPlugins().forEach(p -> p.propertyChanged(args));
        }
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(entryKey.toLowerCase()));
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public Map<String, DynamicObjectCollection> getEntries() {
        return entries;
    }
}
