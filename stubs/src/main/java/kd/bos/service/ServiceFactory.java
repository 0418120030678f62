/* Stand-in of the platform host: the registry of host services, by name (a class's simple name). */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.deploy.ScheduleDeployService;
import kd.bos.service.metadata.MetadataLogService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("MetadataLogService", new MetadataLogService());
        SERVICES.put("IScheduleDeployService", new ScheduleDeployService());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getSimpleName()));
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }
}
