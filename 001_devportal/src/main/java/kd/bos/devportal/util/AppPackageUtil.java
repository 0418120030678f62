/*
 * Reads patch entries as text and turns the app elements of a datamodel.xml and the sql elements
 * of an app xml into attribute maps. deploySqlFile runs one SQL script. It keys each script by
 * package name, app number, version and file name in a log table on the meta route. It skips keys
 * already logged and logs a key only when the script finishes without stopping.
 */
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SAXReaderUtil;

/**
 * 应用包的读取与SQL脚本执行。datamodel.xml 列出元数据补丁包中的应用：
 * {@code <datamodel><app appxmlpath="om/om.xml" appname="om" version="1.0" pkname="om"/></datamodel>}；
 * 应用xml列出应用的SQL脚本：
 * {@code <app><sql sqlfilepath="dbschema/om_t1.sql" type="sql" separator=";" dbkey="sys" errorlevel="error"/></app>}
 */
public class AppPackageUtil {
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String SQL_LOG = "t_devp_sqlscriptlog";
    private static final Log logger = LogFactory.getLog(AppPackageUtil.class);

    private AppPackageUtil() {
    }

    /** The text (UTF-8) of the current zip entry; the stream stays open for the next entry. */
    public static String readFileContent(InputStream inputStream) throws IOException {
        return new String(readFileContentToByteArr(inputStream), StandardCharsets.UTF_8);
    }

    /**
     * Reads until the stream reports its end and does not close it, so the caller keeps ownership
     * of the stream.
     */
    public static byte[] readFileContentToByteArr(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }

    /** The apps of a datamodel.xml: appxmlpath, appname, version, pkname. */
    public static List<Map<String, String>> getAppXmlPathByDataModelXml(String dataModelXml) {
        return readAttributes(dataModelXml, "app");
    }

    /** The SQL files of an app xml: sqlfilepath, type, separator, dbkey, errorlevel, plugin. */
    public static List<Map<String, String>> parseAppXml(String appXml) {
        return readAttributes(appXml, "sql");
    }

    private static List<Map<String, String>> readAttributes(String xml, String elementName) {
        List<Map<String, String>> list = new ArrayList<>();
        // Only direct children of the root element with this name are read; a root with none, such
        // as <app/>, gives an empty list.
        for (Element element : SAXReaderUtil.parseText(xml).getRootElement().elements(elementName)) {
            Map<String, String> map = new HashMap<>();
            // Each attribute is copied under its own name, so an absent attribute is simply a
            // missing key.
            element.attributes().forEach(attr -> map.put(attr.getName(), attr.getValue()));
            list.add(map);
        }
        return list;
    }

    /**
     * 执行应用的SQL脚本：按分隔符（默认 ;）逐条在 dbKey 的库上执行；同一应用版本的同一脚本只执行一次。
     * errorlevel 为 error（或未指定）时，一条语句失败即停止并返回失败；否则记录错误后继续。
     *
     * @return success，errorinfo（执行错误），checkinfo（已执行过时的提示）
     */
    public static Map<String, Object> deploySqlFile(String sql, String fileName, String type, String separator,
            String dbKey, String errorLevel, String plugin, String pkName, String appNum, String version) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        // The same four values key both the lookup and the final insert, so a rerun of the same
        // file in the same app version is reported through checkinfo instead of being executed.
        Object[] scriptKey = {pkName, appNum, version, fileName};
        boolean executed = DB.query(DBRoute.meta, "select 1 from " + SQL_LOG
                + " where fpkname = ? and fappnum = ? and fversion = ? and ffilename = ?", scriptKey, ResultSet::next);
        if (executed) {
            result.put("checkinfo", ResManager.loadKDString("脚本 %1$s（应用 %2$s 版本 %3$s）已被执行过，本次不再执行。",
                    "AppPackageUtil_0", BOS_DEVPORTAL_PLUGIN, fileName, appNum, version));
            return result;
        }
        StringBuilder errorInfo = new StringBuilder();
        // Pattern.quote makes the separator literal, so a regex character such as | is split on as
        // plain text. Split drops trailing empty pieces, and whitespace-only ones are skipped
        // below. Example: "create t1;\ncreate t2;\n" gives "create t1", "\ncreate t2" and "\n",
        // and the last is skipped.
        for (String statement : sql.split(Pattern.quote(StringUtils.isBlank(separator) ? ";" : separator))) {
            if (StringUtils.isBlank(statement)) {
                continue;
            }
            try {
                DB.execute(DBRoute.of(dbKey), new SqlBuilder().append(statement));
            } catch (Exception e) {
                logger.error(String.format("脚本 %1$s 执行失败：%2$s", fileName, e.getMessage()));
                errorInfo.append(e.getMessage()).append(System.lineSeparator());
                // A blank or "error" level stops at the first failure and returns before the log
                // insert, so the script is tried again on the next deploy. Any other level keeps
                // going, and success stays true.
                if (StringUtils.isBlank(errorLevel) || "error".equalsIgnoreCase(errorLevel)) {
                    result.put("success", Boolean.FALSE);
                    result.put("errorinfo", errorInfo.toString());
                    return result;
                }
            }
        }
        // Errors from a non-stopping level are returned here, and the key is still logged, so
        // those failed statements will not rerun.
        result.put("errorinfo", errorInfo.toString());
        DB.execute(DBRoute.meta, new SqlBuilder().append("insert into " + SQL_LOG
                + " (fpkname, fappnum, fversion, ffilename) values (?, ?, ?, ?)", scriptKey));
        return result;
    }
}
