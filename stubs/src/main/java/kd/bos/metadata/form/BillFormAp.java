/* Stand-in of the platform host: the root control of a bill's layout, with its list and mobile layouts. */
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.host.MetaMap;

public class BillFormAp extends FormAp {
    public FormMetadata getListMeta() {
        return layout("ListMeta");
    }

    public FormMetadata getMobListMeta() {
        return layout("MobListMeta");
    }

    public FormMetadata getMobMeta() {
        return layout("MobMeta");
    }

    @SuppressWarnings("unchecked")
    private FormMetadata layout(String key) {
        Object layout = data.get(key);
        return layout instanceof Map ? MetaMap.wrap((Map<String, Object>) layout, FormMetadata.class) : null;
    }
}
