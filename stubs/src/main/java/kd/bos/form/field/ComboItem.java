/* Stand-in of the platform host: an option of a combo box. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption.toString();
    }

    public String getValue() {
        return value;
    }
}
