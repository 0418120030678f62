/*
 * Stand-in of the platform host: the data model of a view. Header fields live on one DynamicObject; entry fields on
 * the rows of their entry, which the host declares with entry(name, fields...); rows carry their 1-based "seq". Names
 * are case-insensitive. A value set outside beginInit/endInit reaches the plug-ins' propertyChanged.
 */
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
    /** Entry field -> the value a new row starts with. */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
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

    /** Host side: the value a header field starts with, or an entry field in each new row (a boolean field's false). */
    public void setDefault(String field, Object value) {
        if (entryFields.containsKey(field.toLowerCase())) {
            defaults.put(field.toLowerCase(), value);
        } else {
            dataEntity.set(field, value);
        }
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
        target.set(key, value);
        if (!initializing) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(target, value)});
            view.getPlugins().forEach(p -> p.propertyChanged(args));
        }
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(entryKey.toLowerCase());
        defaults.forEach((field, value) -> {
            if (entryKey.equalsIgnoreCase(entryFields.get(field))) {
                row.set(field, value);
            }
        });
        rows.add(row);
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        java.util.Arrays.stream(rows).boxed().sorted(java.util.Comparator.reverseOrder()).forEach(r -> entry.remove((int) r));
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }

    /** The declared (or set) field, null if the form has none of that name. */
    public IDataEntityProperty getProperty(String key) {
        String name = key.toLowerCase();
        return entryFields.containsKey(name) || dataEntity.getValues().containsKey(name) ? () -> name : null;
    }

    /** Host side: empties the header and the entries (the form's data is loaded anew). */
    public void clear() {
        dataEntity.getValues().replaceAll((k, v) -> null);
        entries.values().forEach(DynamicObjectCollection::clear);
        currentRows.clear();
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

    /** Drops the entry rows that hold no value besides their seq. */
    public void clearNoDataRow() {
        entries.values().forEach(rows -> rows.removeIf(r -> r.getValues().entrySet().stream()
                .allMatch(v -> v.getKey().equals("seq") || v.getValue() == null || "".equals(v.getValue()))));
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
