package kd.bos.devportal.common.hosting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;

/**
 * The svn setting of an app (entity svnmanage with managetype "svn": svnpath, localpath, optional bizunitid) and the
 * repository work done on the metadata files under "<svnpath>/metadata".
 */
public class SVNUtil {
    private static final Log logger = LogFactory.getLog(SVNUtil.class);
    private static final String SVNPATH = "svnpath";

    private SVNUtil() {
    }

    public static JSONObject getSVNMsgByAppId(String bizAppId) {
        return getSVNMsgByAppId(bizAppId, null);
    }

    /**
     * {"svnpath", "localpath"} of the app's svn setting; the setting of the resource's (page's or script's) unit is
     * taken before the others. Without a setting: {"ERROR": text}.
     */
    public static JSONObject getSVNMsgByAppId(String bizAppId, String id) {
        QFilter filter = new QFilter("bizappid", "=", bizAppId).and(new QFilter("managetype", "=", "svn"));
        DynamicObject[] settings = BusinessDataServiceHelper.load("svnmanage", "svnpath,localpath,bizunitid",
            new QFilter[] {filter});
        JSONObject svnMsg = new JSONObject();
        if (settings.length == 0 || StringUtils.isBlank(settings[0].getString(SVNPATH))) {
            svnMsg.put("ERROR", ResManager.loadKDString("应用没有配置svn信息，请先到开发平台配置svn路径。", "SVNUtil_0",
                "bos-devportal-business"));
            return svnMsg;
        }
        DynamicObject setting = settings[0];
        if (id != null) {
            String unitId = MetadataDao.getUnitIdFromUnitrel(id);
            if (unitId == null) {
                DynamicObject script = BusinessDataServiceHelper.loadSingleFromCache(id, "ide_pluginscript");
                unitId = script == null ? null : script.getString("bizunitid");
            }
            for (DynamicObject unitSetting : settings) {
                if (unitId != null && unitId.equals(unitSetting.getString("bizunitid"))) {
                    setting = unitSetting;
                }
            }
        }
        svnMsg.put(SVNPATH, setting.getString(SVNPATH));
        svnMsg.put("localpath", setting.getString("localpath"));
        return svnMsg;
    }

    /**
     * The repository at the svn path ("repository") and a commit client ("commitClient") for the svnMsg's username
     * and password; an encoded password is decoded, any other is used as it is.
     */
    public static Map<String, Object> getRepositoryAndCommitClient(JSONObject svnMsg) {
        String passWord = svnMsg.getString("password");
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        SVNClientManager clientManager =
            SVNCommonUtil.authSvn(svnMsg.getString(SVNPATH), svnMsg.getString("username"), passWord);
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("repository", clientManager.createRepository(SVNURL.parseURIEncoded(svnMsg.getString(SVNPATH)), true));
        } catch (SVNException e) {
            throw new KDBizException(e.getMessage());
        }
        result.put("commitClient", clientManager.getCommitClient());
        return result;
    }

    /** Deletes the pages' files ("<formnumber>.dym") on svn in one commit; a failure is given under "ERROR". */
    public static JSONObject deleteSVN(JSONObject svnMsg, JSONArray forms) {
        String[] fileNames = new String[forms.size()];
        for (int i = 0; i < forms.size(); i++) {
            fileNames[i] = forms.getJSONObject(i).getString("formnumber") + ".dym";
        }
        JSONObject result = new JSONObject();
        String error = deleteFiles(svnMsg, List.of(fileNames));
        if (error != null) {
            result.put("ERROR", error);
        }
        return result;
    }

    /**
     * Deletes "<svnpath>/metadata/<name>" of each name in one commit with the svnMsg's "annotation" as message;
     * returns the error text, or null when they were deleted.
     */
    public static String deleteFiles(JSONObject svnMsg, List<String> fileNames) {
        try {
            SVNURL[] urls = new SVNURL[fileNames.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = SVNURL.parseURIEncoded(String.format("%s/metadata/%s", svnMsg.getString(SVNPATH), fileNames.get(i)));
            }
            SVNCommitClient commitClient = (SVNCommitClient)getRepositoryAndCommitClient(svnMsg).get("commitClient");
            commitClient.doDelete(urls, svnMsg.getString("annotation"));
            return null;
        } catch (SVNException | KDBizException e) {
            logger.error(e.getMessage());
            return e.getMessage();
        }
    }
}
