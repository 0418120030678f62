/* Stand-in of the platform host: deploys schedules; answers {success, msg}. */
package kd.bos.schedule.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.dataentity.AbstractDeployEntity;

public interface IScheduleDeployService {
    Map<String, Object> deploy(List<AbstractDeployEntity> entities);
}
