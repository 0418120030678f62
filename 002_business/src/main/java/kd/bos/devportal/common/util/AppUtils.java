package kd.bos.devportal.common.util;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppUtils {
    private static final String LOG_ENTITY = "bos_devportal_log";

    private AppUtils() {
    }

    /** The same path, normalized; a path that climbs out with ".." is refused. */
    public static String checkFilePath(String filePath) {
        if (filePath == null || filePath.replace('\\', '/').matches("(.*/)?\\.\\.(/.*)?")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件路径不合法：%s", "AppUtils_0", "bos-devportal-business", new Object[0]), filePath));
        }
        return Paths.get(filePath).normalize().toString();
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        file.delete();
    }

    /** Records an operation in the operation log. */
    public static void addLog(String formId, String operation, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("formid", formId);
        log.set("operation", operation);
        log.set("description", description);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** The svn path of the app's svn setting, or null when it has none. */
    public static String getSVNPathByAppId(String bizAppId) {
        return SVNUtil.getSVNMsgByAppId(bizAppId).getString("svnpath");
    }

    /** The svn path of the app's svn setting for the page or script, or null when it has none. */
    public static String getSVNPathByAppId(String bizAppId, String id) {
        return SVNUtil.getSVNMsgByAppId(bizAppId, id).getString("svnpath");
    }

    /** The session attribute under which the svn login keeps the user's credentials for this svn path. */
    public static String getSessionKey(String svnPath, String sessionId) {
        return svnPath + "_" + sessionId;
    }
}
