/* Stand-in of the platform host: reads app metadata from the rows of bos_devportal_bizapp. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withRuntime) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return row == null ? null : new AppMetadata(row);
    }
}
