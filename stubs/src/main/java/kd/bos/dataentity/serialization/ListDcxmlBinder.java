/* Stand-in of the platform host: the binder of a DcJsonSerializer (which types it knows); the stand-in needs none. */
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
    }
}
