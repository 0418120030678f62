/* Stand-in of the platform host: app metadata services. */
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.dao.MetadataDao;

public class AppMetaServiceHelper {
    /** Deploys the app's deploy file into the cloud (or, with none given, the app's own cloud). */
    public static void deployAppMetadata(String xml, String bizCloudId) {
        MetadataDao.deployAppMetadata(xml, bizCloudId);
    }
}
