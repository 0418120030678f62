/*
 * Tests DeployUtil.install end to end on in-memory patches. Each patch is a zip holding a nested
 * metadata zip at dm/om-dm.zip, uploaded to the temp file cache and installed into a business
 * cloud. The returned detail is parsed as the patch's result tree, flattened by file name, and
 * checked for status, messages, deploy order and what landed in the database and metadata store.
 * host() runs first because the app XML built by app() refers to cloud1 and isv1.
 */
package kd.bos.devportal.app.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.EntityStore;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.QueryServiceHelper;

class DeployUtilTest {
    private static final String DM = "dm/om-dm.zip";
    private static final String PAGE = "om/metadata/om_form.dym";

    @BeforeAll
    static void host() {
        DynamicObject cloud = new DynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "cloud1");
        EntityStore.save(cloud);
        ISVService.getISVInfo().setId("isv1");
    }

    /**
     * Minimal app deploy XML bound to cloud1 and isv1; callers give the id so each test owns its
     * app.
     */
    private static String app(String id) {
        return "<DeployAppMetadata><bos_devportal_bizapp><id>" + id + "</id><number>om</number><bizcloud>cloud1</bizcloud>"
                + "<isv>isv1</isv></bos_devportal_bizapp></DeployAppMetadata>";
    }

    /**
     * Form deploy XML whose data JSON gives root key om_form and one enabled script plugin
     * script1. The first test expects that plugin to produce the row form1/script1/1 in
     * t_meta_scriptrelpage.
     */
    private static String page(String id, String appId) {
        return "<DeployMetadata><bos_formmeta><id>" + id + "</id><number>om_form</number><masterid>" + id + "</masterid><bizappid>"
                + appId + "</bizappid><data>{\"Id\":\"" + id + "\",\"Items\":[{\"_Type_\":\"FormAp\",\"Key\":\"om_form\","
                + "\"Plugins\":[{\"Type\":1,\"Fpk\":\"script1\",\"Enabled\":true}]}]}</data></bos_formmeta></DeployMetadata>";
    }

    /**
     * Arguments alternate entry name and content. A byte[] is written raw, which is how a zip is
     * nested, and anything else as its UTF-8 string. No arguments give an empty zip.
     */
    private static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                zip.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Uploads the patch into the temp file cache and installs it into cloud1; gives the patch's result. */
    private static JSONObject install(String patch, byte[] zip) {
        return install(patch, zip, "cloud1");
    }

    private static JSONObject install(String patch, byte[] zip, String cloudId) {
        // The patch name is both the cached file name and the key of the one-entry JSON array
        // handed to install.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(patch + ".zip", new ByteArrayInputStream(zip), 60);
        JSONObject result = DeployUtil.install(JSON.parseArray("[{\"" + patch + "\":\"" + url + "\"}]"), cloudId);
        // Top-level success is the string "true" even for patches that fail, since failures are
        // reported inside detail. Every test relies on exactly one detail entry per patch.
        assertEquals("true", result.get("success"));
        List<Object> detail = result.getJSONArray("detail");
        assertEquals(1, detail.size());
        return JSON.parseObject((String) detail.get(0));
    }

    /** File name -> node, for the patch and every node below it. */
    private static Map<String, JSONObject> nodes(JSONObject node, Map<String, JSONObject> all) {
        // A later node with the same file name overwrites an earlier one, so names must be unique
        // within a tree; the @rebuild suffixes keep rebuild steps apart from their files.
        all.put(node.getString("fileName"), node);
        node.getJSONArray("subDeployResultInfoList").forEach(sub -> nodes((JSONObject) sub, all));
        return all;
    }

    private static Map<String, JSONObject> nodes(JSONObject patch) {
        return nodes(patch, new HashMap<>());
    }

    private static String message(JSONObject node) {
        return node.getJSONArray("messages").getString(0);
    }

    @Test
    void installsAppPageScriptAndSqlThenTellsTheSqlWasRun() throws Exception {
        // The outer zip holds appInfo.xml and the nested dm zip. The inner zip holds datamodel.xml
        // naming om/om.xml, which lists dbschema/om_t1.sql, found as om/dbschema/om_t1.sql, plus
        // the app, page, script and SQL entries.
        byte[] p1 = zip("appInfo.xml", "<AppDataModel><AppSeq id=\"om\"/></AppDataModel>", DM, zip(
                "datamodel.xml", "<datamodel><app appxmlpath=\"om/om.xml\" appname=\"om\" version=\"1.0\" pkname=\"om\"/></datamodel>",
                "om/om.xml", "<app><sql sqlfilepath=\"dbschema/om_t1.sql\" type=\"sql\" separator=\";\" dbkey=\"sys\" errorlevel=\"error\"/></app>",
                "om/metadata/om.app", app("app1"),
                PAGE, page("form1", "app1"),
                "om/metadata/om_s.ks", "<DeployScript><script><id>script1</id><number>om_s</number><bizappid>app1</bizappid>"
                        + "<context>let a = 1;</context></script></DeployScript>",
                "om/dbschema/om_t1.sql", "create table t_om_demo(fid bigint primary key, fname varchar(50));"));

        Map<String, JSONObject> nodes = nodes(install("p1", p1));
        nodes.values().forEach(node -> assertEquals("SUCCESS", node.getString("result"), node.getString("fileName")));
        // Expected seq per node: SQL first, then app, page, the page rebuild, the app rebuild and
        // the script last.
        String[] order = {"om/dbschema/om_t1.sql", "om/metadata/om.app", PAGE, PAGE + "@rebuild", "om/metadata/om.app@rebuild", "om/metadata/om_s.ks"};
        for (int seq = 0; seq < order.length; seq++) {
            assertEquals(seq, nodes.get(order[seq]).getIntValue("seq"), order[seq]);
        }
        // A count of 0 shows the script's table now exists and is empty.
        assertEquals(0, (int) DB.query(DBRoute.meta, "select count(*) from t_om_demo", new Object[0], rs -> rs.next() ? rs.getInt(1) : -1));
        assertTrue(QueryServiceHelper.exists("bos_devportal_bizapp", "app1"));
        assertTrue(QueryServiceHelper.exists("ide_pluginscript", "script1"));
        FormMetadata form = (FormMetadata) MetadataDao.readMeta("form1", MetaCategory.Form);
        assertEquals("om_form", form.getRootAp().getKey());
        assertTrue(MetadataDao.getRebuilt().containsAll(List.of("form1", "app1")));
        assertEquals("form1/script1/1", DB.query(DBRoute.meta, "select fpageid, fscriptid, fenable from t_meta_scriptrelpage",
                new Object[0], (ResultSet rs) -> rs.next() ? rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) : null));

        // Reinstalling the same package, app, version and file hits the SQL log, so the SQL node
        // warns and the patch ends as WARN instead of SUCCESS.
        JSONObject again = install("p1", p1);
        assertEquals("WARN", again.getString("result"));
        assertTrue(message(nodes(again).get("om/dbschema/om_t1.sql")).contains("已被执行过"));
    }

    @Test
    void appWithAnIndustryInstallsIntoItsOwnCloudWhenNoCloudIsGiven() throws Exception {
        // Adds an industry element; the null cloud id below still expects the app to be installed.
        String app = app("app6").replace("<isv>", "<industry>7</industry><isv>");
        JSONObject patch = install("p6", zip(DM, zip("datamodel.xml", "<datamodel><app appxmlpath=\"om/om.xml\" appname=\"om\" "
                + "version=\"1.0\" pkname=\"om\"/></datamodel>", "om/om.xml", "<app/>", "om/metadata/om.app", app)), null);
        assertEquals("SUCCESS", patch.getString("result"));
        assertTrue(QueryServiceHelper.exists("bos_devportal_bizapp", "app6"));
    }

    @Test
    void emptyPatchFails() throws Exception {
        // A zip with no entries at all fails the patch with a patch-file error message.
        JSONObject patch = install("p2", zip());
        assertEquals("FAIL", patch.getString("result"));
        assertTrue(message(patch).startsWith("补丁文件有误"));
    }

    @Test
    void blankFileFailsThePatchBeforeAnythingIsDeployed() throws Exception {
        // Whitespace-only content counts as empty, and the failure must stop the patch before the
        // app in the same nested zip is saved.
        JSONObject patch = install("p3", zip(DM, zip("om/metadata/om.app", app("app3"), PAGE, "  ")));
        assertEquals("FAIL", patch.getString("result"));
        assertEquals("补丁读取失败, 文件 om/metadata/om_form.dym 内容为空", message(patch));
        assertFalse(QueryServiceHelper.exists("bos_devportal_bizapp", "app3"));

        // The blank entry here sits in the outer zip beside the dm zip. Its own node carries the
        // message while the patch node fails.
        Map<String, JSONObject> nodes = nodes(install("p5", zip(DM, zip("om/metadata/om.app", app("app5")), "om_root.dym", " ")));
        assertEquals("FAIL", nodes.get("p5").getString("result"));
        assertEquals("补丁读取失败, 文件 om_root.dym 内容为空", message(nodes.get("om_root.dym")));
        assertFalse(QueryServiceHelper.exists("bos_devportal_bizapp", "app5"));
    }

    @Test
    void pageOfAnAppNotInTheEnvironmentFailsUpTheTreeAndIsNotDeployed() throws Exception {
        Map<String, JSONObject> nodes = nodes(install("p4", zip(DM, zip(PAGE, page("form9", "app9")))));
        // The failure must propagate from the page to the dm node and the patch node.
        for (String name : new String[]{"p4", DM, PAGE}) {
            assertEquals("FAIL", nodes.get(name).getString("result"), name);
        }
        assertTrue(message(nodes.get(PAGE)).startsWith("所属应用(id:app9)在当前环境不存在"));
        assertEquals(null, MetadataDao.readMeta("form9", MetaCategory.Form));
    }
}
