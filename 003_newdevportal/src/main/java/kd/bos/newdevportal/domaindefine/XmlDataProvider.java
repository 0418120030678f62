/*
 * Serves a paged list in which rows from an external supplier come before the rows the base
 * ListDataProvider queries. The supplier, set through initDataList, is called once when first
 * needed. It is given a predicate that applies the current query builder's filters in memory, plus
 * the entity type and the order-by text, and its result is cached. getData builds the query
 * builder, takes the page's share of external rows, fills the rest from the base query with a
 * shifted start, and numbers fseq across the page. The count methods add the external row count to
 * the base counts.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public class XmlDataProvider extends ListDataProvider {

    private static final String FSEQ = "fseq";

    /**
     * Must be set through initDataList before getData or any count method, because getDataList
     * calls it.
     */
    private OutDataSupplier<Predicate<DynamicObject>, DynamicObjectType, String, List<DynamicObject>> dataSupplier;

    /**
     * Filled on the first getDataList call and kept from then on; nothing in this class clears it.
     */
    private List<DynamicObject> cacheDataList = null;

    /**
     * Copies of the base flags, kept here so getData can pass them to QueryBuilderFactory.
     */
    private boolean isSelectedAllRows;

    private boolean defaultOrder = true;


    /**
     * 设置外部数据提供者
     */
    public void initDataList(
            OutDataSupplier<Predicate<DynamicObject>, DynamicObjectType, String, List<DynamicObject>> dataSupplier) {
        this.dataSupplier = dataSupplier;
    }

    @Override
    public void setDefaultOrder(boolean defaultOrder) {
        super.setDefaultOrder(defaultOrder);
        this.defaultOrder = defaultOrder;
    }

    @Override
    protected void setSelectedAllRows(boolean isSelectedAllRows) {
        super.setSelectedAllRows(isSelectedAllRows);
        this.isSelectedAllRows = isSelectedAllRows;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 已全选且只需主键时，只查询主键字段
        if (isSelectedAllRows && isOnlyPK4SelectedAllRows()) {
            setListFields(getPKFields());
            setKeyFields(getPKFields());
        }
        // The builder must be set before getOutData, which reads its return entity type, and
        // before the supplier runs, since its predicate reads the builder's filters.
        QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false,
                isSelectedAllRows, defaultOrder);
        thisQueryBuilder.setSelectedAllRows(isSelectedAllRows);
        setQueryBuilder(thisQueryBuilder);

        DynamicObjectCollection rows = getOutData(start, limit);
        // seq keeps the requested start, so fseq is the row's position in the whole list, not
        // within the page.
        int seq = start;
        // With 25 external rows and start=20, limit=10, getOutData gives 5 rows, so the base fetch
        // starts at 0 for 5 rows. With start=30 there are no external rows, so the base fetch
        // starts at 30-25=5 for 10 rows.
        if (rows.size() < limit) {
            if(rows.isEmpty()) {
                List<DynamicObject> dataList = getDataList();
                start -= dataList.size();
            } else {
                start = 0;
            }
            DynamicObjectCollection dbRows = super.getData(start, limit - rows.size());
            rows.addAll(dbRows);
        }
        // fseq is overwritten on external and base rows alike, giving one unbroken sequence.
        for (DynamicObject row : rows) {
            row.set(FSEQ,seq++);
        }
        getQueryResult().setCollection(rows);
        return rows;
    }

    /**
     * Converts the external rows in [start, start+limit) into new rows of the query's return type,
     * clipped to the list size.
     */
    private DynamicObjectCollection getOutData(int start, int limit) {

        DynamicObjectCollection rows = new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
        List<DynamicObject> dataList = getDataList();
        for (int i = start; i < start + limit && i < dataList.size(); i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
                // Only properties present by name in both types are copied; the rest keep the new
                // row's defaults.
                if (dataList.get(i).getDynamicObjectType().getProperties().get(property.getName()) != null) {
                    property.setValue(row, dataList.get(i).get(property.getName()));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private List<DynamicObject> getDataList() {
        if (cacheDataList == null) {
            cacheDataList = dataSupplier.apply(this::isFilter, getEntityType(),getOrderByExpr());
        }
        return cacheDataList;
    }


    /**
     * Compares the combined external-plus-base count against the maximum number of rows that may
     * be returned.
     */
    public boolean isExceedMaxCount() {
        return this.getMaxCount() > getMaxReturnData();
    }

    @Override
    public int getBillDataCount() {
        List<DynamicObject> dataList = getDataList();
        return dataList.size() + super.getBillDataCount();
    }

    @Override
    public int getMaxCount()
    {
        List<DynamicObject> dataList = getDataList();
        return dataList.size() + super.getMaxCount();
    }

    @Override
    public int getRealCount(){
        List<DynamicObject> dataList = getDataList();
        return dataList.size() + super.getRealCount();
    }

    /**
     * All filters must pass (AND); with no filters every row passes.
     */
    private boolean isFilter(DynamicObject data) {
        for (QFilter qFilter : getQueryBuilder().getFilters()) {
            boolean value = isOneFilter(data, qFilter);
            if (!value) {
                return false;
            }
        }
        return true;
    }

    private boolean isOneFilter(DynamicObject data, QFilter qFilter) {
        // The comparison operator is matched in lower case; any operator not listed throws a
        // KDException.
        switch (qFilter.getCP().toLowerCase()) {
            case "ftlike":
                return isFTLikeFilter(data, qFilter);
            case "=":
                // Comparing with the empty value matches a null or "" property, and "!=" or "<>"
                // matches the opposite.
                if (qFilter.getValue().equals(QEmptyValue.value)) {
                    return data.get(qFilter.getProperty()) == null || data.get(qFilter.getProperty()).equals("") ;
                }
                return isEqual(data.get(qFilter.getProperty()), qFilter.getValue());
            case "!=":
            case "<>":
                if (qFilter.getValue().equals(QEmptyValue.value)) {
                    return data.get(qFilter.getProperty()) != null && !data.get(qFilter.getProperty()).equals("");
                }
                return !isEqual(data.get(qFilter.getProperty()), qFilter.getValue());
            case "is not null":
                return !StringUtils.isBlank(data.get(qFilter.getProperty()));
            case "in":
                // in and not in test substring containment ignoring case, not exact equality:
                // "abc" is in ["b"]. A null property fails both.
                List<?> value = (List<?>) qFilter.getValue();
                return inCompare(data.get(qFilter.getProperty()), value, false);
            case "not in":
                value = (List<?>) qFilter.getValue();
                return inCompare(data.get(qFilter.getProperty()), value, true);
            case "like":
                return likeCompare(data.get(qFilter.getProperty()), (String) qFilter.getValue(), false);
            case "not like":
                return likeCompare(data.get(qFilter.getProperty()), (String) qFilter.getValue(), true);
            default:
                throw new KDException(BosErrorCode.paramError,
                        ResManager.loadKDString("比较符号不支持%s", "XmlDataProvider_0", "bos-devportal-new-plugin", qFilter.getCP()));
        }
    }

    private boolean isFTLikeFilter(DynamicObject data, QFilter qFilter) {
        String filterValue = (String) qFilter.getValue();
        // 过滤值格式：逗号分隔的字段名#匹配值
        String[] nameValues = filterValue.split("#");
        // A value that does not split into exactly two parts does not filter at all, so every row
        // passes.
        if (nameValues.length != 2) {
            return true;
        }
        String[] names = nameValues[0].split(",");
        String[] values = nameValues[1].split("\b");
        boolean isOk = false;
        // The row passes as soon as any named field contains any of the values, ignoring case.
        for (String name : names) {
            for (String value : values) {
                if (contains(data.get(name), value)) {
                    isOk = true;
                    break;
                }
            }
            if (isOk) {
                return isOk;
            }
        }
        return isOk;
    }

    /**
     * A Boolean is tested as "1" or "0"; other values are compared by lower-cased text, and null
     * never matches.
     */
    private boolean contains(Object data, Object value) {
        if (data instanceof Boolean) {
            return ((Boolean) data ? "1" : "0").contains(value.toString());
        }
        return data != null && data.toString().toLowerCase().contains(value.toString().toLowerCase());
    }

    /**
     * A Boolean equals "1" or "0", a localized string is compared by its current-locale text, and
     * anything else uses equals; null never matches.
     */
    private boolean isEqual(Object data, Object value) {
        if (data instanceof Boolean) {
            return ((Boolean) data ? "1" : "0").equals(value.toString());
        }
        if (data instanceof ILocaleString) {
            return ((ILocaleString) data).getLocaleValue().equals(value);
        }
        return data != null && data.equals(value);
    }

    /**
     * Case-sensitive and with no null guard; likeCompare checks for null before calling this and
     * endsWith.
     */
    private boolean startsWith(Object data, Object value) {
        if (data instanceof Boolean) {
            return ((Boolean) data ? "1" : "0").equals(value.toString());
        }
        return data.toString().startsWith(value.toString());
    }

    private boolean endsWith(Object data, Object value) {
        if (data instanceof Boolean) {
            return ((Boolean) data ? "1" : "0").equals(value.toString());
        }
        return data.toString().endsWith(value.toString());
    }

    private boolean inCompare(Object data, List<?> value, boolean reverse) {
        if (data == null) {
            return false;
        }
        boolean result = false;
        for (Object o : value) {
            if (contains(data, o)) {
                result = true;
                break;
            }
        }
        return !reverse == result;
    }

    /**
     * A leading and trailing % gives a case-insensitive contains: "%ab%" matches "xABy". A
     * trailing % alone gives startsWith ("ab%"). Any other pattern, including one with no %, gives
     * endsWith. A null property returns false even for not like.
     */
    private boolean likeCompare(Object data, String value, boolean reverse) {
        if (data == null) {
            return false;
        }
        boolean left = false;
        if (value.startsWith("%")) {
            left = true;
            value = value.substring(1);
        }
        boolean right = false;
        if (value.endsWith("%")) {
            right = true;
            value = value.substring(0, value.length() - 1);
        }
        boolean result;
        if (left && right) {
            result = contains(data, value);
        } else if (right) {
            result = startsWith(data, value);
        } else {
            result = endsWith(data, value);
        }
        return !reverse == result;
    }
}
