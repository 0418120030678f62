/* Stand-in of the platform host: what a list queries: the row type it returns, its filters, order and page. */
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final DynamicObjectType returnEntityType;
    private final List<QFilter> filters;

    public QueryBuilder(DynamicObjectType returnEntityType, List<QFilter> filters) {
        this.returnEntityType = returnEntityType;
        this.filters = filters;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** This host always queries all the rows' fields. */
    public void setSelectedAllRows(boolean selectedAllRows) {
    }
}
