/* Stand-in of the platform host: reads apps (bos_devportal_bizapp rows of the entity store). */
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppReader {
    public static String getAppNumberById(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }
}
