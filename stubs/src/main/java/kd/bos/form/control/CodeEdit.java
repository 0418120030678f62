/* Stand-in of the platform host: a code editor. */
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
