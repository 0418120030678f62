/* Stand-in of the platform host: the form configurations by form id, kept in memory. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig());
    }
}
