/*
 * Checks the designer actions that GPTDesignerAction runs on an open form designer page, along
 * with the field listing of GPTGetFieldsAction. Before each test a designer page is opened with
 * ProFormDesignerPlugin, a FormDesigner control under proformdesigner, and DESIGNER_CONTENT in its
 * metadata cache. invoke passes the action name and the input text, the latter also as ruleid, and
 * actions parses the returned actionresult array. The tests cover property changes, rule creation
 * and display, creating a bill from recognised fields, and the errors and null results that bad
 * input gives.
 */
package kd.bos.newdevportal.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.isv.ISVService;
import kd.bos.newdevportal.form.designer.ProFormDesignerPlugin;

class GPTDesignerActionTest {
    /** A bill E1: name (must input), amount, and an entry EN1 with the field item. */
    private static final String DESIGNER_CONTENT = "{formmeta:{Id:'E1',ModelType:'BillFormModel',caption:'Order',Items:["
            + "{_Type_:'BillFormAp',Id:'E1',Key:'order'},{_Type_:'FieldAp',Id:'F1',Key:'name'},"
            + "{_Type_:'FieldAp',Id:'F2',Key:'amount'},{_Type_:'EntryAp',Id:'EN1',Key:'entry'},"
            + "{_Type_:'EntryFieldAp',Id:'F3',Key:'item'}],"
            + "entitymeta:{Id:'E1',ModelType:'BillFormModel',Items:[{_Type_:'BillEntity',Id:'E1',Key:'order',Name:'Order',"
            + "Rules:[{Id:'R0',Description:'old rule'}]},"
            + "{_Type_:'TextField',Id:'F1',Key:'name',Name:'Name',ParentId:'E1',MustInput:true,Inherit:true},"
            + "{_Type_:'DecimalField',Id:'F2',Key:'amount',Name:'Amount',ParentId:'E1'},"
            + "{_Type_:'EntryEntity',Id:'EN1',Key:'entry',Name:'Entry',ParentId:'E1'},"
            + "{_Type_:'TextField',Id:'F3',Key:'item',Name:'Item',ParentId:'EN1'}]}}}";

    private IFormView designer;

    @BeforeEach
    void openDesigner() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devnp_designer");
        parameter.setCustomParam("bizappid", "app1");
        // invokeAction finds this page by its page id; an unknown id gives null, as a later test
        // shows.
        designer = IFormView.open(parameter, null, new ProFormDesignerPlugin());
        designer.addControl("proformdesigner", new FormDesigner());
        designer.getPageCache().put("cache_all_metadata", JSON.parseObject(DESIGNER_CONTENT).toJSONString());
    }

    private Map<String, String> invoke(String action, String input) {
        return new GPTDesignerAction().invokeAction(designer.getPageId(), action, Map.of("input", input, "ruleid", input));
    }

    private static List<JSONObject> actions(Map<String, String> result) {
        return JSON.parseArray(result.get("actionresult")).stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    @Test
    void modifyPropertySetsTheBackColorOfTheNamedFieldsOnly() {
        // Code fences around the JSON are accepted, and fields takes field keys separated by
        // commas.
        List<JSONObject> actions = actions(invoke("MODIFYPROPERTY", "```json\n{fields:'name,item',fieldbackcolor:'#ff0000'}\n```"));

        // One setProperty action is produced per named field, in the order given.
        assertEquals(2, actions.size());
        JSONObject name = actions.get(0).getJSONArray("param").getJSONObject(0);
        JSONObject item = actions.get(1).getJSONArray("param").getJSONObject(0);
        assertEquals("setProperty", actions.get(0).getString("methodName"));
        assertEquals("F1 FieldBackColor #ff0000 formmeta", String.join(" ", name.getString("itemId"),
                name.getString("propertyName"), name.getString("value"), name.getString("metaType")));
        // F3 is an entry field, so its property is BackColor, while the header field F1 gets
        // FieldBackColor.
        assertEquals("F3 BackColor", item.getString("itemId") + " " + item.getString("propertyName"));

        List<JSONObject> all = actions(invoke("MODIFYBACKCOLOR", "{fields:'all',fontsize:'14'}"));
        // all covers the three fields F1, F2 and F3, but not the bill or the entry.
        assertEquals(List.of("F1", "F2", "F3"), all.stream().map(a -> a.getJSONArray("param").getJSONObject(0).getString("itemId")).collect(Collectors.toList()));
        // The font size text 14 is sent as the integer 14.
        assertEquals(14, all.get(0).getJSONArray("param").getJSONObject(0).getIntValue("value"));
    }

    @Test
    void modifyPropertyErrors() {
        // Each bad input throws instead of returning actions: a non-integer font size, no fields,
        // an unknown field, and no property to set.
        assertEquals("字体值应该是整数值。", assertThrows(KDBizException.class, () -> invoke("MODIFYPROPERTY", "{fields:'name',fontsize:'big'}")).getMessage());
        assertEquals("请指定字段信息。", assertThrows(KDBizException.class, () -> invoke("MODIFYPROPERTY", "{fontsize:'12'}")).getMessage());
        assertEquals("请指定正确的字段信息。", assertThrows(KDBizException.class, () -> invoke("MODIFYPROPERTY", "{fields:'nofield',fontsize:'12'}")).getMessage());
        assertEquals("请指定属性信息。", assertThrows(KDBizException.class, () -> invoke("MODIFYPROPERTY", "{fields:'name'}")).getMessage());
    }

    @Test
    void createBillRuleAddsTheFittingRulesAndGivesTheDisplayUrl() {
        Map<String, String> result = invoke("CREATE_BILL_RULE", "{rules:[{description:'Amount is locked',"
                + "actions:[{type:'lock',fields:'amount,nofield'}]},{description:'no field',actions:[{type:'lock',fields:'nofield'}]},"
                + "{description:'Item must input',actions:[{type:'mustinput',fields:'item'}]}]}");

        // The first rule keeps only amount (F2) and drops the unknown field. The second names no
        // known field and is dropped. The third goes to EN1 because item lives in that entry. That
        // leaves two addRule actions, for E1 and EN1.
        List<JSONObject> addRules = actions(result);
        assertEquals(List.of("E1", "EN1"), addRules.stream().map(a -> a.getJSONArray("param").getJSONObject(0).getString("entityId")).collect(Collectors.toList()));
        JSONObject rule = addRules.get(0).getJSONArray("param").getJSONObject(0).getJSONArray("rules").getJSONObject(0);
        assertEquals("Amount is locked", rule.getString("Description"));
        assertEquals(List.of("F2"), rule.getJSONArray("TrueActions").getJSONObject(0).getJSONArray("FieldIds").toJavaList(String.class));
        // The page cache marks that a rule was added and keeps the first rule's description.
        assertEquals("true", designer.getPageCache().get("isaddrule"));
        assertEquals("Amount is locked", designer.getPageCache().get("gptruledesc"));

        String url = result.get("ruleurl");
        assertTrue(url.contains("formId=bos_devnp_disprule&height=80"), url);
        assertTrue(url.contains("designerpageid=" + designer.getPageId()), url);
        // The ruleid parameter is URL-encoded Base64 of a JSON object that names the entity and
        // the new rule's Id.
        String ruleId = java.net.URLDecoder.decode(url.replaceAll(".*ruleid=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        JSONObject showRule = JSON.parseObject(new String(Base64.getDecoder().decode(ruleId), StandardCharsets.UTF_8));
        assertEquals("E1", showRule.getString("entityId"));
        assertEquals(rule.getString("Id"), showRule.getString("ruleId"));

        // When no rule survives the action fails, and the message ends with the request's trace
        // id.
        KDBizException none = assertThrows(KDBizException.class, () -> invoke("CREATE_BILL_RULE", "{rules:[{actions:[{type:'lock',fields:'nofield'}]}]}"));
        assertTrue(none.getMessage().endsWith(RequestContext.get().getTraceId()), none.getMessage());
    }

    @Test
    void showRulesSendsTheRulesOfTheEntity() {
        // The rule design sent names the businessrules_new tab, the entitymeta side and the rule
        // to select, and it carries E1's existing rules.
        JSONObject sent = actions(invoke("SHOW_RULES", "{entityId:'E1',ruleId:'R0'}")).get(0);

        assertEquals("proformdesigner sendRuleDesignMeta", sent.getString("key") + " " + sent.getString("methodName"));
        JSONObject data = sent.getJSONArray("param").getJSONObject(0);
        assertEquals("businessrules_new entitymeta R0", data.getString("tabKey") + " " + data.getString("metaType") + " " + data.getString("ruleId"));
        assertEquals("old rule", data.getJSONArray("rules").getJSONObject(0).getString("Description"));
    }

    @Test
    void createBillOpensANewBillWithTheRecognisedFields() {
        DynamicObject app = new DynamicObject("bos_devportal_bizapp");
        app.set("id", "app1");
        app.set("number", "sales");
        EntityStore.save(app);
        DynamicObject entity = new DynamicObject("DesignEntityMeta");
        entity.set("id", "E1");
        entity.set("version", 7L);
        EntityStore.save(entity);
        ISVService.setCurrent("isv1");
        // Counts afterBindData calls on the base-information page.
        int[] loads = {0};
        IFormView baseInfo = IFormView.open(new FormShowParameter(), designer, new AbstractFormPlugin() {
            @Override
            public void afterBindData(EventObject e) {
                loads[0]++;
            }
        });
        designer.getPageCache().put("entityId", "E1");
        // The designer bar cache maps baseinfo_entity to that page's id, and the action needs this
        // to reload the page.
        designer.getPageCache().put("proformdesigner.designerbar.page", JSON.toJSONString(Map.of("baseinfo_entity", baseInfo.getPageId(), "layout", "x")));

        // Field types are recognised from the values: plain text, a number with grouping and
        // decimals, and a date.
        List<JSONObject> actions = actions(invoke("CREATE_BILL", "{title:'Invoice',fields:[{name:'Number',value:'No.0012'},"
                + "{name:'Amount',value:'1,200.50'},{name:'Date',value:'2024-05-01'}]}"));

        JSONObject open = actions.get(0);
        assertEquals("open", open.getString("methodName"));
        // The third open parameter holds the tabs: the new form's data first, then a tab whose
        // formmeta has three items.
        JSONArray tabs = open.getJSONArray("param").getJSONArray(2);
        JSONObject form = tabs.getJSONObject(0).getJSONObject("data");
        // The new form takes its caption from the title, and its app number, ISV and app id from
        // the stored app row, ISVService and the page parameter.
        assertEquals("Invoice sales isv1 app1", String.join(" ", form.getString("caption"), form.getString("appNum"), form.getString("isv"), form.getString("bizappid")));
        // After the first item come the fields, one per input field and in input order.
        assertEquals(List.of("TextField", "DecimalField", "DateField"), form.getJSONObject("entitymeta").getJSONArray("Items").stream().skip(1)
                .map(i -> ((JSONObject) i).getString("_Type_")).collect(Collectors.toList()));
        assertEquals(3, tabs.getJSONObject(1).getJSONObject("data").getJSONObject("formmeta").getJSONArray("Items").size());
        assertEquals("setCaption [\"Invoice\"]", actions.get(1).getString("action") + " " + actions.get(1).getString("param"));
        assertEquals("stopOcrAnimate", actions.get(2).getString("action"));

        // The cache now describes the new form, and originMetadata holds a single item. The
        // version 7 stored for E1 is kept as the latest entity version, and the base information
        // is bound twice, on open and on reload.
        JSONObject cached = JSON.parseObject(designer.getPageCache().get("cache_all_metadata"));
        assertEquals(form.getString("Id"), cached.getJSONObject("formmeta").getString("Id"));
        assertEquals(1, JSON.parseObject(designer.getPageCache().get("originMetadata")).getJSONArray("Items").size());
        assertEquals("7", designer.getPageCache().get("listmeta_latestEntityVersion"));
        assertEquals(2, loads[0]);
        assertTrue(designer.getRecords().contains("sendFormAction"));
    }

    @Test
    void createBillStopsTheAnimationAlsoOnFailure() {
        // no designer bar pages cached: reloading the base information fails
        assertThrows(NullPointerException.class, () -> invoke("CREATE_BILL", "{title:'Invoice',fields:[]}"));

        // stopOcrAnimate is still the last action, so the animation stops even when the bill
        // cannot be built.
        List<Object> actions = designer.getActionResult();
        assertEquals("stopOcrAnimate", ((Map<?, ?>) actions.get(actions.size() - 1)).get("action"));
    }

    @Test
    void unknownActionOrPageGivesNull() {
        // An unknown action name and an unknown page id both give null rather than throwing.
        assertNull(invoke("DELETE_BILL", "{}"));
        assertNull(new GPTDesignerAction().invokeAction("nopage", "SHOW_RULES", Map.of()));
    }

    @Test
    void getFieldsDescribesTheFieldsOfThePage() {
        GPTGetFieldsAction action = new GPTGetFieldsAction();
        Map<String, String> params = Map.of("PAGE_ID", designer.getPageId());

        // Fields are listed as Name(key) in metadata order, leaving out the bill and the entry
        // themselves.
        assertEquals("Name(name),Amount(amount),Item(item)", action.invokeAction("GETFIELDS", params).get("actionresult"));
        // GETMUSTINPUT marks must-input fields with *, which here is only name.
        assertEquals("Name(name)*,Amount(amount),Item(item)", action.invokeAction("GETMUSTINPUT", params).get("actionresult"));
        // Any other action name throws, with the name at the end of the message.
        assertEquals("错误的ActionDELETE", assertThrows(KDBizException.class, () -> action.invokeAction("DELETE", params)).getMessage());
    }
}
