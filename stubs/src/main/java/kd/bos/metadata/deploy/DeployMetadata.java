/* Stand-in of the platform host: a page's (or rule's) deploy file, read back: its rows. */
package kd.bos.metadata.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class DeployMetadata {
    private final List<DynamicObject> rows;

    public DeployMetadata(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployMetadata::new);
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public String getMasterId() {
        return rows.get(0).getString("masterid");
    }

    public String getBizappId() {
        return rows.get(0).getString("bizappid");
    }
}
