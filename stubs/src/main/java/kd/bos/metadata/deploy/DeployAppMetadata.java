/* Stand-in of the platform host: an app's deploy file, read back: its bos_devportal_bizapp row. */
package kd.bos.metadata.deploy;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.devportal.DesignAppMeta;

/**
 * Wraps the rows read back from an app deploy file; getId reads the first row, so an empty list
 * throws.
 */
public class DeployAppMetadata {
    private final List<DynamicObject> rows;

    public DeployAppMetadata(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public static DcBinder getDCBinder() {
        return new DcBinder(DeployAppMetadata::new);
    }

    public String getId() {
        return rows.get(0).getString("id");
    }

    public List<Object> getDesignMetas() {
        return rows.stream().map(DesignAppMeta::new).collect(Collectors.toList());
    }
}
