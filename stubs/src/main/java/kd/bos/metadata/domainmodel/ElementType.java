/* Stand-in of the platform host: an element type of a domain model with its properties. */
package kd.bos.metadata.domainmodel;

import java.util.List;

import kd.bos.host.MetaMap;

public class ElementType extends MetaMap {
    public List<Property> getProperties() {
        return list("Properties", Property.class);
    }
}
