/* Stand-in of the platform host: a schedule's deploy file (.schdata), read back: its rows (jobs, plans). */
package kd.bos.schedule.dataentity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployScheduleEntity extends AbstractDeployEntity {
    public DeployScheduleEntity(List<DynamicObject> rows) {
        super(rows);
    }
}
