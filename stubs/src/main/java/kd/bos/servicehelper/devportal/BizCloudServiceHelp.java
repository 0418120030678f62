/* Stand-in of the platform host: business clouds; an app row of bos_devportal_bizapp names its cloud in bizcloud. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {
    /** The bos_devportal_bizcloud row of the app's cloud, or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : BusinessDataServiceHelper.loadSingle(app.get("bizcloud_id"), "bos_devportal_bizcloud");
    }
}
