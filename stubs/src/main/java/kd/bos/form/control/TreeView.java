/* Stand-in of the platform host: a tree control; it keeps its nodes, the focused node and the checked ids. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Keeps a tree of nodes, the focused node id and the checked ids, and passes host-side clicks and
 * ticks to the listeners; updateNode and expand do nothing in this stub, whereas the platform's
 * tree control sends the changed node or the expansion to the client.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private TreeNode root;
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** A node without a parent in the tree is a new root: the tree is drawn anew, unchecked. */
    public void addNode(TreeNode node) {
        if (root == null || root.getTreeNode(String.valueOf(node.getParentid())) == null) {
            root = node;
            treeState.checkedNodeIds.clear();
        } else {
            root.getTreeNode(node.getParentid()).addChild(node);
        }
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public void updateNode(TreeNode node) {
    }

    public void expand(String nodeId) {
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(n -> treeState.checkedNodeIds.add(n.getId()));
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeNode getRoot() {
        return root;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** Host side: the user clicks a node. */
    public void clickNode(String nodeId) {
        focusNodeId = nodeId;
        TreeNode node = root.getTreeNode(nodeId);
        clickListeners.forEach(l -> l.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId)));
    }

    /** Host side: the user ticks or unticks nodes. */
    public void checkNode(List<String> nodeIds, boolean checked) {
        if (checked) {
            nodeIds.stream().filter(id -> !treeState.checkedNodeIds.contains(id)).forEach(treeState.checkedNodeIds::add);
        } else {
            treeState.checkedNodeIds.removeAll(nodeIds);
        }
        checkListeners.forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeIds, checked)));
    }

    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
