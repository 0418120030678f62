/* Stand-in of the platform host: an app's design metadata, read from its bos_devportal_bizapp row. */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class DesignAppMeta {
    private final DynamicObject row;

    public DesignAppMeta(DynamicObject row) {
        this.row = row;
    }

    public Long getIndustryId() {
        return StringUtils.isBlank(row.get("industry")) ? null : row.getLong("industry");
    }

    public String getBizCloudID() {
        return row.getString("bizcloud");
    }

    public String getRefAppId() {
        return row.getString("refapp");
    }

    public String getIsv() {
        return row.getString("isv");
    }
}
