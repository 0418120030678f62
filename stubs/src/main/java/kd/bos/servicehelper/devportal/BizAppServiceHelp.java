/* Stand-in of the platform host: business apps, rows of bos_devportal_bizapp. */
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.dao.MetadataDao;

public class BizAppServiceHelp {
    public static String getAppNumByAppId(String appId) {
        return MetadataDao.getAppNumberByAppId(appId);
    }
}
