package kd.bos.devportal.business.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Svn work on scripts. */
public class ScriptOperationUtil {
    private ScriptOperationUtil() {
    }

    /** Deletes the scripts' files ("<txt_scriptnumber>.ks") on svn in one commit; a failure is given under "error". */
    public static JSONObject deleteScript(JSONObject svnMsg, JSONArray scriptIds) {
        List<String> fileNames = new ArrayList<>();
        for (Object id : scriptIds) {
            fileNames.add(BusinessDataServiceHelper.loadSingleFromCache(id, "ide_pluginscript", "txt_scriptnumber")
                .getString("txt_scriptnumber") + ".ks");
        }
        JSONObject result = new JSONObject();
        String error = SVNUtil.deleteFiles(svnMsg, fileNames);
        if (error != null) {
            result.put("error", error);
        }
        return result;
    }
}
