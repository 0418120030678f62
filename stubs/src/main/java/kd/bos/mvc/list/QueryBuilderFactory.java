/* Stand-in of the platform host: builds a list's query from the list: its fields (plus the row number fseq) and filters. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean forCount,
            boolean selectedAllRows, boolean defaultOrder) {
        List<String> fields = provider.getListFields();
        if (fields == null) {
            fields = provider.getEntityType().getProperties().stream().map(IDataEntityProperty::getName).toList();
        }
        DynamicObjectType returnType = new DynamicObjectType(provider.getEntityType().getName(), fields.toArray(new String[0]));
        returnType.getProperties().add(() -> "fseq");
        return new QueryBuilder(returnType, provider.getFilters());
    }
}
