/* Stand-in of the platform host: the design metadata of a conversion rule, read from a row of its deploy file. */
package kd.bos.metadata.botp;

import kd.bos.dataentity.entity.DynamicObject;

public class DesignConvertRuleMeta {
    private final DynamicObject row;

    public DesignConvertRuleMeta(DynamicObject row) {
        this.row = row;
    }

    public String getBizappId() {
        return row.getString("bizappid");
    }
}
