/* Stand-in of the platform host: the rows a list shows (nothing here shows them). */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    public void setCollection(DynamicObjectCollection collection) {
    }
}
