/* Stand-in of the platform host: hears TreeNodeCheckEvents. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
