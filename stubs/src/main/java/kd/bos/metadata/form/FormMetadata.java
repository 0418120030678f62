/* Stand-in of the platform host: the layout metadata of a form: its controls (root first) and locks. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.extensible.ExtElement;

public class FormMetadata extends MetaMap {
    private List<ControlAp<?>> items;

    public String getId() {
        return str("Id");
    }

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

    public List<ExtElement> getExtElements() {
        Object elements = data.get("ExtElements");
        return elements == null ? null : JSON.parseArray(JSON.toJSONString(elements), ExtElement.class);
    }
}
