/* Stand-in of the platform host: the metadata of an entity: its items (root entity first), model type and locks. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items;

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
}
