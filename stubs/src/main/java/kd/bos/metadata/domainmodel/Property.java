/* Stand-in of the platform host: a property of an element type. */
package kd.bos.metadata.domainmodel;

import kd.bos.host.MetaMap;

public class Property extends MetaMap {
    public String getPropertyName() {
        return str("PropertyName");
    }
}
