/* Stand-in of the platform host: hears TreeNodeEvents. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
