/* Stand-in of the platform host: an operation of an entity, with its plug-ins. */
package kd.bos.metadata.entity.operation;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.MetaMap;
import kd.bos.metadata.Plugin;

public class Operation extends MetaMap {
    public String getKey() {
        return str("Key");
    }

    public LocaleString getName() {
        return locale("Name");
    }

    public List<Plugin> getPlugins() {
        return list("Plugins", Plugin.class);
    }
}
