/* Stand-in of the platform host: the runtime configuration of a form. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private LocaleString height;

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }
}
