/* Stand-in of the platform host: the rows a list shows. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
