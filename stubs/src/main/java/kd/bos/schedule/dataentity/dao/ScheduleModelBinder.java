/* Stand-in of the platform host: makes a schedule deploy entity of the rows a serializer read. */
package kd.bos.schedule.dataentity.dao;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.schedule.dataentity.DeployScheduleEntity;

public class ScheduleModelBinder extends DcBinder {
    public ScheduleModelBinder() {
        super(DeployScheduleEntity::new);
    }
}
