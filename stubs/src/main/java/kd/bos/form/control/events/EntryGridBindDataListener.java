/* Stand-in of the platform host: listens to an entry grid showing its rows. */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
