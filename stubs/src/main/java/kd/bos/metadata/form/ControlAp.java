/* Stand-in of the platform host: a control on a form's layout. */
package kd.bos.metadata.form;

import kd.bos.host.MetaMap;

public class ControlAp<T> extends MetaMap {
    public String getKey() {
        return str("Key");
    }
}
