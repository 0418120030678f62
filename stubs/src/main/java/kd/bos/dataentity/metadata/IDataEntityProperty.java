/* Stand-in of the platform host: a property of an entity, known by its name. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataEntityProperty {
    String getName();

    default void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
