/*
 * Exports a script by loading its deploy file, caching the file's text as a temporary download and
 * asking the view to download it.
 */
package kd.bos.devportal.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

/**
 * 开发平台工具类
 */
public class DevportalUtil {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    //临时文件有效时间（秒）
    private static final int TEMP_FILE_TIMEOUT = 5000;

    /**
     * 导出脚本：把脚本的部署文件放入临时文件缓存，由客户端下载。
     */
    public static void exportScriptCallBack(String scriptId, IFormView view) {
        List<DeployFile> files = MetadataDao.getScriptDeployFile(new String[] { scriptId });
        // An unknown id yields an empty list; the user gets a tip and nothing is cached.
        if (files.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("脚本不存在，可能已被删除。", "DevportalUtil_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        // Only the first file is exported if several come back for the one id.
        DeployFile file = files.get(0);
        // The text is cached as UTF-8 bytes under the deploy file's own name.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getFileName(),
                new ByteArrayInputStream(file.getFileContent().getBytes(StandardCharsets.UTF_8)), TEMP_FILE_TIMEOUT);
        view.download(url);
    }
}
