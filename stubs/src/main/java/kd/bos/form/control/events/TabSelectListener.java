/* Stand-in of the platform host: hears TabSelectEvents. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
