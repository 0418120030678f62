/* Stand-in of the platform host: a field of an entity. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public boolean isMustInput() {
        return bool("MustInput");
    }
}
