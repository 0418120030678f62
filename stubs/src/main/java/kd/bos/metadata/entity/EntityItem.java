/* Stand-in of the platform host: an element of an entity (the entity itself, an entry, a field). */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.MetaMap;

public class EntityItem<T> extends MetaMap {
    public String getKey() {
        return str("Key");
    }

    public LocaleString getName() {
        return locale("Name");
    }

    public String getParentId() {
        return str("ParentId");
    }

    public void setInherit(boolean inherit) {
        data.put("Inherit", inherit);
    }
}
