/*
 * Stand-in of the platform host: a page's (or rule's) deploy file, read back: its rows. A conversion rule is a row
 * of botp_cr, a write-back rule one of botp_wb.
 */
package kd.bos.metadata.deploy;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;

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

    public String getId() {
        return rows.get(0).getString("id");
    }

    public List<Object> getDesignMetas() {
        return rows.stream().map(row -> "botp_cr".equals(row.getEntityName()) ? new DesignConvertRuleMeta(row)
                : "botp_wb".equals(row.getEntityName()) ? new DesignWriteBackRuleMeta(row) : row).collect(Collectors.toList());
    }
}
