/*
 * Stand-in of the platform host: gives a list its rows a page at a time, from the entity store rows of its entity
 * that pass its filters, in its order, each copied into the query's row type.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> filters = new ArrayList<>();
    private String orderByExpr;
    private List<String> listFields;
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
        query().skip(start).limit(limit).forEach(stored -> {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
                property.setValue(row, stored.get(property.getName()));
            }
            rows.add(row);
        });
        return rows;
    }

    /** The stored rows of the entity that pass the filters, in the order of the expression ("f1 desc, f2"). */
    private Stream<DynamicObject> query() {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderByExpr == null ? new String[0] : orderByExpr.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(r -> (Comparable) r.get(words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
        }
        return EntityStore.find(entityType.getName(), getQueryBuilder().getFilters().toArray(new QFilter[0])).stream().sorted(order);
    }

    public int getBillDataCount() {
        return (int) query().count();
    }

    public int getMaxCount() {
        return (int) query().count();
    }

    public int getRealCount() {
        return (int) query().count();
    }

    public int getMaxReturnData() {
        return 10000;
    }

    public void setDefaultOrder(boolean defaultOrder) {
    }

    protected void setSelectedAllRows(boolean selectedAllRows) {
    }

    /** This host always queries all the list's fields. */
    public boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public List<String> getPKFields() {
        return List.of("id");
    }

    public List<String> getListFields() {
        return listFields;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    public void setKeyFields(List<String> keyFields) {
    }

    /** The query in force; until the list builds one, the query of its fields and filters. */
    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) {
            queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 0, false, false, true);
        }
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Host side: the list's entity. */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** Host side: the list's filters. */
    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    /** Host side: the list's order. */
    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }
}
