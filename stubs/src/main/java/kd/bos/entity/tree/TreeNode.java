/* Stand-in of the platform host: a node of a tree control (a JSON bean); a leaf has no children list. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String id;
    private String text;
    private String parentid;
    private Object data;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Whether a node shows open has nothing to show here. */
    public void setIsOpened(boolean isOpened) {
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or the node with the id at most depth levels below it (null if none). */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tree of a nested map: each map's id and text under the given keys, its children under childKey. */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, Map<String, Object> map, String idKey, String textKey, String childKey) {
        TreeNode node = new TreeNode();
        node.setId(String.valueOf(map.get(idKey)));
        node.setText(String.valueOf(map.get(textKey)));
        node.setParentid(parentId);
        Object items = map.get(childKey);
        if (items instanceof List && !((List<?>) items).isEmpty()) {
            for (Map<String, Object> item : (List<Map<String, Object>>) items) {
                node.addChild(Parse(node.getId(), item, idKey, textKey, childKey));
            }
        }
        return node;
    }
}
