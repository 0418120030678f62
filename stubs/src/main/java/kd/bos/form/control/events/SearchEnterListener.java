/* Stand-in of the platform host: hears SearchEnterEvents. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
