/* Stand-in of the platform host: the field tree of a bill from its designer item maps. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataUtil {
    /**
     * {Id, Name, Items} of the first item (the bill) with its header fields and entries below it (items with an empty
     * parent id or the bill's), and each entry's fields below the entry; a leaf has no Items.
     */
    public static Map<String, Object> getBillFieldTree(List<Map<String, Object>> items) {
        return node(items.get(0), items, true);
    }

    private static Map<String, Object> node(Map<String, Object> item, List<Map<String, Object>> items, boolean root) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", item.get("Id"));
        node.put("Name", item.get("Name"));
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : items) {
            Object parentId = child.get("ParentId");
            if (child != item && (item.get("Id").equals(parentId) || root && (parentId == null || "".equals(parentId)))) {
                children.add(node(child, items, false));
            }
        }
        if (!children.isEmpty()) {
            node.put("Items", children);
        }
        return node;
    }
}
