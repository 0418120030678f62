/* Stand-in of the platform host: the type of an entity row: its name and properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String... propertyNames) {
        this.name = name;
        for (String propertyName : propertyNames) {
            properties.add(() -> propertyName);
        }
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
