/* Stand-in of the platform host: the type of a main entity, whose rows the entity store keeps under its name. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String... propertyNames) {
        super(name, propertyNames);
    }
}
