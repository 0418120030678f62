/*
 * Drives the KingScript plugin form through whole user flows and checks what it shows, stores and
 * hands back. Before each test, the request context, the module and ISV settings, the tenant's AI
 * switch and the seeded entity rows are set up again. Each test then opens a view with custom
 * params and acts on it with clicks, typing, editor actions and confirm answers. Assertions read
 * three things: the view's record of UI calls (tips, focus, confirms, invokes, downloads), the
 * ide_pluginscript rows found by number, and the data returned when the view closes. Most tests
 * start from newScript, an unsaved script on the acme-owned demo_bill form.
 */
package kd.bos.devportal.script.npm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.KingScriptEdit;
import kd.bos.host.AiModel;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

class KingScriptPluginTest {
    private static final String FORM = "ide_kingscript";
    private static final String EDITOR = "kingscripteditap";

    @BeforeAll
    static void declareControls() {
        // The layout maps control keys to control types; the kingscripteditap entry is the one
        // editor(view) reads as a KingScriptEdit.
        FormLayouts.declare(FORM, "{'controls':{'kingscripteditap':'KingScriptEdit','scriptnumber':'FieldEdit','scriptname':'FieldEdit'}}");
    }

    @BeforeEach
    void host() {
        // The user alice shows up in the @author line of the default editor text asserted below.
        // Tenant t1 is the one the AI switch is set for.
        RequestContext.set("1001", "alice", "t1");
        System.setProperty("kingscript.product.module", "prod");
        ISVService.setCurrent("acme");
        SystemPropertyUtils.setProptyByTenant("kingscript.editor.gpt.enable", "t1", "true");
        // Reset on every test because the editor-actions test sets ListMeta, and JUnit does not
        // fix the test order; a leftover value would open the list template instead of the bill
        // template.
        PropertyEditHelper.setSubDesignerName(null);
        // These seeds match the expected path @prod/kd-acme/demo/my_plugin.ts: module prod, cloud
        // number kd, ISV acme, app number demo, then the script number and .ts.
        row("bos_devportal_bizcloud", "id", "CLOUD1", "number", "kd");
        row("bos_devportal_bizapp", "id", "APP1", "number", "demo", "bizcloud_id", "CLOUD1");
        row("bos_formmeta", "id", "FORM1", "number", "demo_bill", "isv", "acme", "bizappid", "APP1", "modeltype", "BillFormModel");
        // FORM2 belongs to ISV other, not the current acme; the refusal test saves against it to
        // get the no-permission tip.
        row("bos_formmeta", "id", "FORM2", "number", "other_bill", "isv", "other", "bizappid", "APP1");
        // This relation of FORM1 to UNIT1 is where the saved row's bizunitid of UNIT1 comes from.
        row("bos_devportal_unitrelform", "id", "REL1", "form", "FORM1", "bizunit", "UNIT1");
        // There are two template scripts: a new script on a bill starts with the BillPlugin text,
        // and with ListMeta as sub designer it starts with the ListPlugin text.
        row("ide_pluginscript", "id", "rnry3Wse", "txt_scriptcontext_tag", "export class BillPlugin {}");
        row("ide_pluginscript", "id", "ZMJMZ50L", "txt_scriptcontext_tag", "export class ListPlugin {}");
        // This existing script already holds @prod/kd-acme/demo/myks.ts, so a new script numbered
        // MyKs is refused with that path, even though the case differs.
        row("ide_pluginscript", "id", "KS1", "txt_scriptnumber", "myks", "txt_scriptname", "My script", "description", "kept",
                "classname", "@prod/kd-acme/demo/myks.ts", "txt_scriptcontext_tag", "let a = 1;");
    }

    /**
     * Fields come as name/value pairs; an odd count fails at fields[i + 1] with an index error.
     */
    private static void row(String entity, Object... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        EntityStore.save(row);
    }

    private static IFormView open(String params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        // Each top-level key of the JSON becomes a custom param with its parsed value, so RowKey
        // stays the number 3 and plugin stays a JSON object.
        JSON.parseObject(params).forEach(parameter::setCustomParam);
        return IFormView.open(parameter, null, new KingScriptPlugin());
    }

    private static IFormView newScript(String number, String name, String code) {
        // RowKey 3 is expected back unchanged in the entry returned on ok.
        IFormView view = open("{'bizappid':'APP1','bizpagenumber':'demo_bill','modelType':'BillFormModel','RowKey':3}");
        view.getModel().setValue("scriptnumber", number);
        view.getModel().setValue("scriptname", name);
        editor(view).type(code);
        return view;
    }

    private static KingScriptEdit editor(IFormView view) {
        return view.getControl(EDITOR);
    }

    private static DynamicObject stored(String number) {
        // Requiring exactly one row also proves that a second save of the same number updated the
        // row instead of adding one.
        List<DynamicObject> rows = EntityStore.find("ide_pluginscript", new QFilter[] { new QFilter("txt_scriptnumber", "=", number) });
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void newScriptIsStoredUnderItsClassPathAndReturnedOnOk() {
        IFormView view = newScript("my_plugin", "My plugin", "let b = 2;");
        // The first record is the editor's starting text: a doc header naming the user, then the
        // bill template. (?s) lets .* cross the line breaks between them.
        assertTrue(view.getRecords().get(0).matches("(?s)setText: kingscripteditap \"/\\*\\*\\\\n \\* @author alice.*export class BillPlugin \\{}\""));
        view.click("ok");
        DynamicObject row = stored("my_plugin");
        assertEquals("@prod/kd-acme/demo/my_plugin.ts", row.getString("classname"));
        assertEquals("@prod/kd-acme", row.getString("scriptmodule"));
        assertEquals("2", row.getString("cbox_script_type"));
        assertEquals("UNIT1", row.getString("bizunitid"));
        assertEquals("acme", row.getString("isv"));
        assertEquals("let b = 2;", row.getString("txt_scriptcontext_tag"));
        // The script version registered for the class path must equal the row's modify time in
        // milliseconds.
        assertEquals(String.valueOf(row.getDate("modifydate").getTime()), ScriptVersionManager.getVersion(row.getString("classname")));
        Map<String, Object> entry = (Map<String, Object>) view.getReturnData();
        assertEquals(row.getString("id"), entry.get("FPK"));
        assertEquals("@prod/kd-acme/demo/my_plugin.ts", entry.get("ClassName"));
        assertEquals(true, entry.get("Enabled"));
        // Ok returns an entry with Enabled true and Type 4, plus the RowKey the view was opened
        // with.
        assertEquals(4, entry.get("Type"));
        assertEquals(3, entry.get("RowKey"));
        assertTrue(view.isClosed());
    }

    @Test
    void savingAgainUpdatesTheSameRowAndKeepsTheEditorOpen() {
        IFormView view = newScript("twice", "Twice", "let c = 1;");
        view.click("save");
        editor(view).type("let c = 2;");
        // saveCodeEditorCont is the editor's own save action: it writes the new text into the same
        // row without closing the view.
        editor(view).sendAction("saveCodeEditorCont", new HashMap<>());
        assertEquals("let c = 2;", stored("twice").getString("txt_scriptcontext_tag"));
        assertFalse(view.isClosed());
        view.click("exit");
        assertTrue(view.isClosed());
        // Closing with exit still returns an entry, but with Enabled false, unlike ok.
        assertEquals(false, ((Map<String, Object>) view.getReturnData()).get("Enabled"));
    }

    @Test
    void saveRefusesBlankOrBadNumbersBlankNamesTakenPathsAndOtherIsvForms() {
        // A number of only a space counts as blank, and the focus moves to the number field before
        // the tip.
        assertEquals(List.of("focus: scriptnumber true", "tip: 脚本插件编码不能为空。"), clickSave(newScript(" ", "n", "x")));
        assertEquals(List.of("focus: scriptname true", "tip: 脚本插件名称不能为空。"), clickSave(newScript("n", "", "x")));
        // A hyphen breaks the letters, digits and underscore rule; unlike the blank cases, no
        // focus record comes first.
        assertEquals(List.of("tip: 脚本编码只能以字母、数字和下划线组成。"), clickSave(newScript("a-b", "n", "x")));
        assertEquals(List.of("focus: scriptnumber true", "tip: 脚本路径@prod/kd-acme/demo/myks.ts已存在。"), clickSave(newScript("MyKs", "n", "x")));
        // No RowKey or modelType here; the refusal comes from the form's ISV not being acme.
        IFormView other = open("{'bizappid':'APP1','bizpagenumber':'other_bill'}");
        other.getModel().setValue("scriptnumber", "n");
        other.getModel().setValue("scriptname", "n");
        assertEquals(List.of("tip: 没有本开发商的表单的编辑权限。"), clickSave(other));
    }

    private static List<String> clickSave(IFormView view) {
        // Clearing first leaves only what save itself recorded in the list.
        view.getRecords().clear();
        view.click("save");
        return view.getRecords();
    }

    @Test
    void storedScriptOpensWithItsTextAndExitWithChangesAsksFirst() {
        // The view opens by the stored row's FPK, so text and number come from KS1 and no bizappid
        // is needed.
        IFormView view = open("{'bizpagenumber':'demo_bill','plugin':{'FPK':'KS1'}}");
        assertEquals("let a = 1;", editor(view).getText());
        assertEquals("myks", view.getModel().getValue("scriptnumber"));
        editor(view).type("let a = 2;");
        view.click("exit");
        assertEquals("confirm: editorSaveCallBack 编辑器数据还有改动未保存，是否退出？", view.getRecords().get(view.getRecords().size() - 1));
        // No keeps the view open; only Yes closes it without saving.
        view.answerConfirm("editorSaveCallBack", MessageBoxResult.No);
        assertFalse(view.isClosed());
        view.answerConfirm("editorSaveCallBack", MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        // Map.of equality means the returned data holds exactly these two keys, with the
        // description taken from the stored row.
        assertEquals(Map.of("FPK", "KS1", "Description", "kept"), view.getReturnData());
    }

    @Test
    void exportDownloadsTheSavedScriptsFileOnly() throws Exception {
        IFormView view = newScript("exported", "Exported", "let e = 1;");
        // Export before any save is refused with a tip and no download.
        view.click("export");
        assertEquals("tip: 请先保存脚本内容。", view.getRecords().get(view.getRecords().size() - 1));
        view.click("save");
        view.click("export");
        // The download record carries a temp-file URL; the file is named after the script number
        // with .ks.
        String url = view.getRecords().get(view.getRecords().size() - 1).substring("download: ".length());
        assertTrue(url.endsWith("/exported.ks"));
        String file = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(file.contains("let e = 1;"));
    }

    @Test
    void autoGenerateFillsNumberNameAndDescriptionFromTheAi() {
        // Blank number, name and code, so autogenerate has nothing to send and tips instead.
        IFormView view = newScript("", "", "");
        view.click("autogenerate");
        assertEquals("tip: 脚本为空，请先编写代码。", view.getRecords().get(view.getRecords().size() - 1));
        editor(view).type("let total = 1;");
        // The reply's number sum-total 1 is expected as sum_total_1: the hyphen and the space each
        // become an underscore, which fits the number rule of the save test.
        AiModel.reply("kingscript_code_naming", "{\"number\":\"sum-total 1\",\"name\":\"Sum\",\"desc\":\"Adds up\"}");
        // The icon and the label are further triggers of the same generation.
        view.click("autogenerateicon");
        assertEquals("sum_total_1", view.getModel().getValue("scriptnumber"));
        assertEquals("Sum", view.getModel().getValue("scriptname"));
        assertEquals("Adds up", view.getModel().getValue("description"));
        assertTrue(AiModel.getRequests().get(AiModel.getRequests().size() - 1).contains("let total = 1;"));
        // A reply that is not JSON ends in a message record, and the fields are left as they were.
        AiModel.reply("kingscript_code_naming", "a name");
        view.click("autogeneratelabel");
        assertEquals("message: 生成的数据格式不对", view.getRecords().get(view.getRecords().size() - 1));
    }

    @Test
    void editorActionsReachTheAiTheEngineAndTheTips() throws Exception {
        // The tip row is stored in the default locale so it shows up, with id 7001, in the
        // codeGenTips of the GPT config.
        DB.connection().createStatement().execute("insert into t_bas_kingscriptlib values (7001, 1, '3'); insert into t_bas_kingscriptlib_l values (7001, '"
                + Locale.getDefault() + "', 'tip for lists')");
        // With ListMeta as sub designer, the editor opens on the list template.
        PropertyEditHelper.setSubDesignerName("ListMeta");
        IFormView view = open("{'bizpagenumber':'demo_bill','modelType':'BillFormModel','bizPageId':'P1'}");
        assertTrue(editor(view).getText().endsWith("export class ListPlugin {}"));
        KingScriptEngine.registerModule("@prod/mod", "helper");
        // The compact model's answer starts with "fields: "; only the JSON after it comes back as
        // fieldsDesc in the later optimize request.
        AiModel.reply("kingscript_compact_model", "fields: {\"amount\":\"decimal\"}");
        AiModel.reply("kingscript_code_gen", "let generated;");
        view.getRecords().clear();
        editor(view).sendAction("kingscript_code_gen", new HashMap<>(Map.of("prompt", "sum")));
        editor(view).sendAction("listModuleExports", new HashMap<>(Map.of("modules", List.of("@prod/mod"))));
        editor(view).sendAction("getCodeEditorGptConfig", new HashMap<>());
        // While the engine pool is not ready, listing exports gives a tip and an empty export
        // string.
        ProjectInitializerManager.setReady(false);
        editor(view).sendAction("listModuleExports", new HashMap<>(Map.of("modules", List.of("@prod/mod"))));
        ProjectInitializerManager.setReady(true);
        // A null AI reply ends in the AI-unavailable tip.
        AiModel.reply("kingscript_code_optimize", null);
        editor(view).sendAction("kingscript_code_optimize", new HashMap<>());
        assertTrue(AiModel.getRequests().get(AiModel.getRequests().size() - 1).contains("\"fieldsDesc\":\"{\\\"amount\\\":\\\"decimal\\\"}\""));
        // The records come in the same order as the actions above.
        assertEquals(List.of("invoke: kingscripteditap.sendEditorGptData [[\"kingscript_code_gen\",\"let generated;\"]]",
                "invoke: kingscripteditap.setModuleExports [\"{\\\"@prod/mod\\\":[\\\"helper\\\"]}\"]",
                "invoke: kingscripteditap.setCodeEditorGptConfig [[{\"gptEnable\":true,\"codeGenTips\":[{\"tips\":\"tip for lists\",\"id\":7001}]}]]",
                "tip: 脚本引擎池正在初始化，请稍候再试。", "invoke: kingscripteditap.setModuleExports [\"\"]",
                "tip: AI服务暂不可用，请稍后再试。"), view.getRecords());
    }

    @Test
    void aiButtonIsHiddenUnlessTheTenantEnablesIt() {
        // When the tenant switch is on, nothing is hidden; when it is off, only autogenerate is
        // hidden.
        assertTrue(newScript("v", "v", "").getVisible().isEmpty());
        SystemPropertyUtils.setProptyByTenant("kingscript.editor.gpt.enable", "t1", "false");
        assertEquals(Map.of("autogenerate", false), newScript("v", "v", "").getVisible());
    }
}
