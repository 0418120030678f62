/* Stand-in of the platform host: a script's deploy file, read back: its script rows (number, context, bizappid...). */
package kd.bos.metadata.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployScript {
    private final List<DynamicObject> scripts;

    public DeployScript(List<DynamicObject> scripts) {
        this.scripts = scripts;
    }

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployScript::new);
    }

    public List<DynamicObject> getScripts() {
        return scripts;
    }
}
