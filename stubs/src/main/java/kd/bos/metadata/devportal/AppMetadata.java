/* Stand-in of the platform host: the metadata of an app (a row of bos_devportal_bizapp). */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadata {
    private final DynamicObject row;

    public AppMetadata(DynamicObject row) {
        this.row = row;
    }

    public String getNumber() {
        return row.getString("number");
    }

    public String getBizCloudID() {
        return row.getString("bizcloud_id");
    }
}
