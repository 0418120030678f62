/* Stand-in of the platform host: the runtime configuration of a form by form id. */
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig();
    }
}
