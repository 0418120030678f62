/* Stand-in of the platform host: the metadata of an entity: its items (root entity first), model type and locks. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MetaMap;
import kd.bos.metadata.extensible.ExtElement;

public class EntityMetadata extends MetaMap {
    private List<EntityItem<?>> items;

    public String getId() {
        return str("Id");
    }

    public String getModelType() {
        return str("ModelType");
    }

    public String getDevType() {
        return str("DevType");
    }

    public List<EntityItem<?>> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            list("Items", EntityItem.class).forEach(items::add);
        }
        return items;
    }

    public MainEntity getRootEntity() {
        return (MainEntity) getItems().stream().filter(i -> i instanceof MainEntity).findFirst().orElse(null);
    }

    public EntityItem<?> getItemById(String id) {
        return getItems().stream().filter(i -> id.equals(i.getId())).findFirst().orElse(null);
    }

    public List<ExtElement> getExtElements() {
        Object elements = data.get("ExtElements");
        return elements == null ? null : JSON.parseArray(JSON.toJSONString(elements), ExtElement.class);
    }
}
