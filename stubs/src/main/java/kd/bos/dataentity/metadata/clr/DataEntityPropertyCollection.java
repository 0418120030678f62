/* Stand-in of the platform host: the properties of an entity type, found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    /** The property with the name (ignoring case), or null. */
    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
