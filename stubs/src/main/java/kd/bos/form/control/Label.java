/* Stand-in of the platform host: a label; the text it is given is recorded on its view. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.getRecords().add("text " + key + ": " + text);
    }
}
