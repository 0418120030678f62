/* Stand-in of the platform host: the layout metadata of a form: its controls (root first) and locks. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private List<ControlAp<?>> items;

    public List<ControlAp<?>> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            list("Items", ControlAp.class).forEach(items::add);
        }
        return items;
    }

    public FormAp getRootAp() {
        return (FormAp) getItems().stream().filter(i -> i instanceof FormAp).findFirst().orElse(null);
    }
}
