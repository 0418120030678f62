/* Stand-in of the platform host: app metadata services; an app's metadata is a row of bos_devportal_bizapp. */
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetaServiceHelper {
    /** Deploys the app's deploy file into the cloud (or, with none given, the app's own cloud). */
    public static void deployAppMetadata(String xml, String bizCloudId) {
        MetadataDao.deployAppMetadata(xml, bizCloudId);
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withRuntime) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return row == null ? null : new AppMetadata(row);
    }

    /** The app's own deploy files (menus, function groups), without its pages and scripts. */
    public static List<DeployFile> getAppDeployFile(String appId) {
        return MetadataDao.getAppOwnDeployFile(appId);
    }
}
