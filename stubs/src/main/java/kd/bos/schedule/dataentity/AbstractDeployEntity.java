/* Stand-in of the platform host: something the schedule service deploys: rows of its deploy file. */
package kd.bos.schedule.dataentity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractDeployEntity {
    private final List<DynamicObject> rows;

    protected AbstractDeployEntity(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
