/* Stand-in of the platform host: a plug-in registered on a form or an operation. */
package kd.bos.metadata;

import kd.bos.host.MetaMap;

public class Plugin extends MetaMap {
    public String getClassName() {
        return str("ClassName");
    }
}
