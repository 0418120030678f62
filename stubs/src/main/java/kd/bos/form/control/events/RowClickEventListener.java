/* Stand-in of the platform host: hears row clicks on an entry grid. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
