/*
 * Checks how XmlDataProvider joins rows handed in by a callback (outside rows) with the stored
 * rows of its entity t_list. The static block stores three t_list rows. list builds a provider
 * with the given filters and order number desc, and hands it a callback that records the order it
 * is asked for and returns the outside rows the filter predicate keeps. Pages and counts put
 * outside rows first and then stored rows, with fseq numbering running across both.
 */
package kd.bos.newdevportal.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

class XmlDataProviderTest {
    static {
        // d3 has an empty name and d2 is disabled; the empty-value and boolean filter cases rely
        // on both.
        Object[][] stored = {{11, "d1", "Stored A", true}, {12, "d2", "Stored B", false}, {13, "d3", "", true}};
        for (Object[] values : stored) {
            DynamicObject row = new DynamicObject("t_list");
            row.set("id", values[0]);
            row.set("number", values[1]);
            row.set("name", values[2]);
            row.set("enable", values[3]);
            EntityStore.save(row);
        }
    }

    /** A list over t_list whose outside rows (typed with only id, number, name) are the given ones. */
    static XmlDataProvider list(List<QFilter> filters, List<String> order) {
        XmlDataProvider list = new XmlDataProvider();
        list.setEntityType(new MainEntityType("t_list", "id", "number", "name", "enable"));
        list.setFilters(filters);
        list.setOrderByExpr("number desc");
        DynamicObjectType outsideType = new DynamicObjectType("t_outside", "id", "number", "name");
        // o3 has no name at all, which makes it the null counterpart to d3 and its empty name.
        Object[][] outside = {{1, "o1", new LocaleString("Outside A")}, {2, "o2", new LocaleString("Outside B")}, {3, "o3", null}};
        list.initDataList((filter, type, orderBy) -> {
            order.add(orderBy);
            List<DynamicObject> rows = new ArrayList<>();
            for (Object[] values : outside) {
                DynamicObject row = new DynamicObject(outsideType);
                row.set("id", values[0]);
                row.set("number", values[1]);
                row.set("name", values[2]);
                rows.add(row);
            }
            // The provider's filter arrives here as a predicate, so each expected result in the
            // cases covers outside and stored rows alike.
            return rows.stream().filter(filter).collect(Collectors.toList());
        });
        return list;
    }

    static String page(XmlDataProvider list, int start, int limit) {
        return list.getData(start, limit).stream().map(r -> r.get("fseq") + ":" + r.getString("number")).collect(Collectors.joining(" "));
    }

    @Test
    void suppliedRowsComeFirstInPagesAndCounts() {
        List<String> order = new ArrayList<>();
        XmlDataProvider list = list(new ArrayList<>(), order);
        assertEquals(6, list.getBillDataCount());
        assertEquals(6, list.getMaxCount());
        assertEquals(6, list.getRealCount());
        assertEquals("0:o1 1:o2", page(list, 0, 2));
        // This page straddles the join: o3 ends the outside rows at fseq 2, and d3 starts the
        // stored rows, which run d3, d2, d1 under number desc.
        assertEquals("2:o3 3:d3", page(list, 2, 2));
        assertEquals("4:d2 5:d1", page(list, 4, 2));
        assertEquals("", page(list, 6, 2));
        // The callback is asked once and receives the provider's order expression.
        assertEquals(List.of("number desc"), order);
        DynamicObject outside = list.getData(0, 1).get(0);
        // Outside rows are typed without enable, so reading it gives null, and the LocaleString
        // name reads back as its text.
        assertEquals(null, outside.get("enable"));
        assertEquals("Outside A", outside.getString("name"));
    }

    @Test
    void eachFilterKeepsItsRowsOnBothSides() {
        // Each case gives an operator, a value and the expected numbers, outside rows first. For
        // example, like %B keeps Outside B and Stored B, giving o2 d2 and a count of 2, and = with
        // QEmptyValue keeps both o3 with no name and d3 with an empty one.
        Object[][] cases = {
                {"=", "Outside B", "o2"}, {"=", QEmptyValue.value, "o3 d3"}, {"!=", QEmptyValue.value, "o1 o2 d2 d1"},
                {"<>", "Stored A", "o1 o2 o3 d3 d2"}, {"is not null", null, "o1 o2 d3 d2 d1"},
                {"in", List.of("Outside", "Stored A"), "o1 o2 d1"}, {"not in", List.of("B"), "o1 d3 d2 d1"},
                {"like", "%B", "o2 d2"}, {"like", "Out%", "o1 o2"}, {"not like", "%a%", "o2 d3 d2"},
                {"ftlike", "name,number#3", "o3 d3"}};
        for (Object[] c : cases) {
            XmlDataProvider list = list(new ArrayList<>(List.of(new QFilter("name", (String) c[0], c[1]))), new ArrayList<>());
            String numbers = list.getData(0, 10).stream().map(r -> r.getString("number")).collect(Collectors.joining(" "));
            assertEquals(c[2], numbers, c[0] + " " + c[1]);
            assertEquals(((String) c[2]).split(" ").length, list.getBillDataCount(), c[0] + " " + c[1]);
        }
        XmlDataProvider bools = list(new ArrayList<>(List.of(new QFilter("enable", "=", "1"))), new ArrayList<>());
        // Only d1 and d3 are stored as enabled, and outside rows carry no enable, so the string 1
        // matches two rows.
        assertEquals(2, bools.getData(0, 10).size());
        XmlDataProvider other = list(new ArrayList<>(List.of(new QFilter("name", ">=", "a"))), new ArrayList<>());
        // The unsupported operator fails when data is fetched, not when the filter is set.
        assertEquals("比较符号不支持>=", assertThrows(KDException.class, () -> other.getData(0, 10)).getMessage());
    }
}
