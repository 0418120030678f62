/* Stand-in of the platform host: a plug-in registered on a form or an operation; Type 1 is a script, Fpk its id. */
package kd.bos.metadata;

import kd.bos.host.MetaMap;

public class Plugin extends MetaMap {
    public String getClassName() {
        return str("ClassName");
    }

    public int getType() {
        Object type = data.get("Type");
        return type == null ? 0 : Integer.parseInt(String.valueOf(type));
    }

    public String getFpk() {
        return str("Fpk");
    }

    public boolean isEnabled() {
        return bool("Enabled");
    }
}
