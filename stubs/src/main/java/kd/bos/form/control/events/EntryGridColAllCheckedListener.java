/* Stand-in of the platform host: listens to the check-all box of an entry grid column (nothing to implement). */
package kd.bos.form.control.events;

public interface EntryGridColAllCheckedListener {
}
