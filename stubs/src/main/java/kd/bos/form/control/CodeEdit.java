/* Stand-in of the platform host: a code editor; nobody types code into it here, so it holds none. */
package kd.bos.form.control;

public class CodeEdit extends Control {
    public String getText() {
        return null;
    }
}
