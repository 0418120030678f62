/* Stand-in of the platform host: the schedule service; deploying puts the rows into the in-memory entity store. */
package kd.bos.schedule.deploy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.EntityStore;
import kd.bos.schedule.dataentity.AbstractDeployEntity;

public class ScheduleDeployService implements IScheduleDeployService {
    @Override
    public Map<String, Object> deploy(List<AbstractDeployEntity> entities) {
        entities.forEach(entity -> entity.getRows().forEach(EntityStore::save));
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("msg", "");
        return result;
    }
}
