/* Stand-in of the platform host: an operation that is submitted under network control. */
package kd.bos.metadata.entity.operation;

import kd.bos.host.MetaMap;

public class NetCtrlOperation extends MetaMap {
    public String getOperationKey() {
        return str("OperationKey");
    }
}
