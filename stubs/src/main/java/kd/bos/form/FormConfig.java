/* Stand-in of the platform host: the runtime configuration of a form; no form here declares a height. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    public LocaleString getHeight() {
        return null;
    }
}
