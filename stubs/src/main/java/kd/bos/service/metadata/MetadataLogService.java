/* Stand-in of the platform host: the metadata log; entries are rows of the entity metalog in the in-memory store. */
package kd.bos.service.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class MetadataLogService {
    public void addMetaLog(String metaId, String number, String content, String logType, long logId, String metaType) {
        DynamicObject log = new DynamicObject("metalog");
        log.set("metaid", metaId);
        log.set("number", number);
        log.set("content", content);
        log.set("logtype", logType);
        log.set("logid", logId);
        log.set("metatype", metaType);
        EntityStore.save(log);
    }

    public void addAppMetaLog(String appId, String logType, long logId, String metaType) {
        addMetaLog(appId, null, null, logType, logId, metaType);
    }
}
