/* Stand-in of the platform host: a multi-select combo box; it keeps its options and records them on its view. */
package kd.bos.form.field;

import java.util.List;

public class MulComboEdit extends ComboEdit {
    @Override
    public void setComboItems(List<ComboItem> comboItems) {
        super.setComboItems(comboItems);
        view.getRecords().add("items " + key + ": " + comboItems.stream().map(i -> i.getValue() + "=" + i.getCaption()).toList());
    }
}
