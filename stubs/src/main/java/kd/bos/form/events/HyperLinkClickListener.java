/* Stand-in of the platform host: listens to hyperlink clicks on an entry grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
