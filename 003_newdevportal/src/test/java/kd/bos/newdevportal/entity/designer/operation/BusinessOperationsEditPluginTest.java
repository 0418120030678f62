/*
 * Exercises the operations tab of the entity designer: listing, adding, editing, locking, deleting
 * and merging the business operations of E1. open declares the tab layout and shows
 * BusinessOperationsEditPlugin as the child of a Designer fixture. codes reads the opcode column,
 * close answers a child form the tab opened, and mergedOperations runs the designer save and reads
 * the Operations of the first entitymeta item. The save and audit operation types are registered
 * once for the class, each with its own parameter form.
 */
package kd.bos.newdevportal.entity.designer.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormLayouts;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.newdevportal.designer.SwitchDesignerTabEvent;
import kd.bos.newdevportal.entity.Designer;

class BusinessOperationsEditPluginTest {

    private Designer designer;
    private BusinessOperationsEditPlugin plugin;
    private IFormView view;

    @BeforeAll
    static void operationTypes() {
        OperationTypeLoader.register("save", "Save", false, "ide_savepara", true);
        OperationTypeLoader.register("audit", "Audit", false, "ide_auditpara", true);
    }

    /**
     * The layout is declared on every open, so a test can call this again with a fresh Designer.
     */
    private void open(Designer opened) {
        FormLayouts.declare("ide_operationsedit", "{controls:{entryentity:'EntryGrid',refreshfields:'EntryGrid',FieldTree:'TreeView'},"
                + "entries:{entryentity:['optype','opcode','opname','id','network'],refreshfields:['fieldname','displayname']}}");
        designer = opened;
        plugin = new BusinessOperationsEditPlugin();
        view = designer.open("ide_operationsedit", plugin);
    }

    private List<String> codes() {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("opcode")).collect(Collectors.toList());
    }

    /** Closes the form the page showed last with that id, returning the data. */
    private void close(String formId, Object data) {
        // A form id can be shown more than once, so reduce keeps the last one shown; get fails if
        // none was shown.
        FormShowParameter shown = view.getShownForms().stream().filter(p -> formId.equals(p.getFormId())).reduce((a, b) -> b).get();
        IFormView child = view.getView(shown.getPageId());
        child.returnDataToParent(data);
        child.close();
    }

    private List<Map<String, Object>> mergedOperations() {
        JSONObject entityMeta = ((JSONObject) designer.merge(plugin).get("formmeta")).getJSONObject("entitymeta");
        // The first Items entry is the one whose Operations this tab edits.
        return (List<Map<String, Object>>) entityMeta.getJSONArray("Items").getJSONObject(0).get("Operations");
    }

    @Test
    void openAddsAnOperationThroughTheTypePickerAndMergesIt() throws Exception {
        open(new Designer());
        // On open the first operation is focused, and its parameter form is the first form the tab
        // shows.
        assertEquals(List.of("save", "audit"), codes());
        assertEquals("save", view.getModel().getValue("fcode"));
        assertEquals("ide_savepara", view.getShownForms().get(0).getFormId());

        view.itemClick("advcontoolbarap", "new");
        // The type picker answers with the type, code and name of the new operation.
        close("ide_operationtypeselect", Map.of("FType", "save", "FCode", "save2", "FName", "Save again"));
        view.click("fvalidruledes");
        close("ide_validrules", List.of(Map.of("Id", "V1", "Description", "Name required")));
        assertEquals("Name required", view.getModel().getValue("fvalidruledes"));
        ((TreeView) view.getControl("FieldTree")).checkNode(List.of("F2", "F3"), true);
        // Checking F2 and F3 in the tree fills refreshfields with one row for each, in the order
        // checked.
        assertEquals(List.of("F2", "F3"), view.getModel().getEntryEntity("refreshfields").stream().map(r -> r.getString("fieldname")).collect(Collectors.toList()));
        view.click("btnok");
        assertTrue(view.getRecords().contains("success: 操作：“Save again”保存成功。"));
        assertEquals(List.of("save", "audit", "save2"), codes());

        // The new operation comes third, after save and audit; its parameter type follows the save
        // type, and its refresh fields become FieldId references.
        Map<String, Object> added = mergedOperations().get(2);
        assertEquals("save2", added.get("Key"));
        assertEquals("SaveParameter", ((Map<?, ?>) added.get("Parameter")).get("_Type_"));
        assertEquals(List.of(Map.of("Id", "V1", "Description", "Name required")), added.get("Validations"));
        assertEquals(List.of(Map.of("_Type_", "FieldId", "Id", "F2"), Map.of("_Type_", "FieldId", "Id", "F3")), added.get("RefreshFields"));
    }

    @Test
    void aPushNeedsItsTargetBillAndRuleAndLeavingTheTabHandsTheOperationsOver() throws Exception {
        // push is registered here with a parameter form that runs PushParameterPlugin, so whether
        // btnok succeeds depends on what that form holds.
        OperationTypeLoader.register("push", "Push", false, "ide_pushpara", true);
        FormLayouts.declare("ide_pushpara", "{plugins:['kd.bos.metadata.entity.operation.PushParameterPlugin']}");
        open(new Designer());
        view.itemClick("advcontoolbarap", "new");
        close("ide_operationtypeselect", Map.of("FType", "push", "FCode", "push", "FName", "Push"));
        // The new operation's parameter form is the last form shown.
        IFormView parameterForm = view.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
        parameterForm.getModel().setValue("targetbill", "demo_target");
        view.click("btnok");
        // With a target bill but no rule the save is refused, and no row is added.
        assertEquals("error: 请选择下推目标单和转换规则。", view.getRecords().get(view.getRecords().size() - 1));
        assertEquals(List.of("save", "audit"), codes());
        parameterForm.getModel().setValue("ruleid", "rule1");
        view.click("btnok");
        // The push operation sits on the third row, index 2.
        view.getModel().setValue("network", true, 2);

        // Leaving the tab does not merge by itself: the event collects property actions, and
        // mergeFormMeta then applies them to a fresh parse of the cache.
        SwitchDesignerTabEvent leave = new SwitchDesignerTabEvent(designer.designer);
        plugin.fireDesignerTabEvent(leave);
        Map<String, Object> content = JSON.parseObject(designer.designer.getPageCache().get("cache_all_metadata"));
        plugin.mergeFormMeta(content, leave.getSetPropActionData());
        JSONObject entity = ((JSONObject) content.get("formmeta")).getJSONObject("entitymeta").getJSONArray("Items").getJSONObject(0);
        // The parameter carries both fields from the push form, and the network flag on row 2
        // becomes a NetworkControl entry keyed by the operation.
        assertEquals(Map.of("_Type_", "PushAndSaveParameter", "TargetBill", "demo_target", "RuleId", "rule1"),
                entity.getJSONArray("Operations").getJSONObject(2).get("Parameter"));
        assertEquals("push", entity.getJSONArray("NetworkControl").getJSONObject(0).get("OperationKey"));
    }

    @Test
    void rowClickLoadsAnOperationThatSavesInPlaceAndRefusesAnotherOnesCode() throws Exception {
        open(new Designer());
        ((EntryGrid) view.getControl("entryentity")).clickRow(1);
        // Row 1 is audit; its validation and permission descriptions come from designer.json, and
        // its parameter form is shown last.
        assertEquals("Remark filled", view.getModel().getValue("fvalidruledes"));
        assertEquals("Submit right", view.getModel().getValue("fpermissiondes"));
        assertEquals("ide_auditpara", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());

        view.getModel().setValue("fname", "Approve");
        view.click("btnok");
        // Saving an existing row edits it in place: the codes are unchanged, the new name lands on
        // row 1, and the page keeps that index in rowCache.
        assertEquals(List.of("save", "audit"), codes());
        assertEquals("Approve", view.getModel().getValue("opname", 1));
        assertEquals("1", view.getPageCache().get("rowCache"));
        // save already belongs to row 0, so saving row 1 under that code is refused.
        view.getModel().setValue("fcode", "save");
        view.click("btnok");
        assertEquals("tip: 操作编码已存在，请修改。", view.getRecords().get(view.getRecords().size() - 1));

        // The refused code stays out of the merge: audit keeps its Key and permission item while
        // taking the new name.
        Map<String, Object> audit = mergedOperations().get(1);
        assertEquals("Approve", audit.get("Name"));
        assertEquals("audit", audit.get("Key"));
        assertEquals(Map.of("ItemId", "P1"), audit.get("PermissionItem"));
    }

    @Test
    void anOperationLockedByTheExtensionCannotBeDeleted() throws Exception {
        // DevType 2 together with ExtElements locks the network and permission properties of OP2,
        // which the asserts show is the audit row at index 1.
        open(new Designer(data -> {
            JSONObject entityMeta = data.getJSONObject("formmeta").getJSONObject("entitymeta");
            entityMeta.put("DevType", "2");
            entityMeta.put("ExtElements", JSON.parse("[{Type:'Operation',Items:[{Id:'OP2',Props:[{Id:'network'},{Id:'permission'}]}]}]"));
        }));
        assertEquals(Boolean.FALSE, view.getEnabled().get("network[1]"));
        ((EntryGrid) view.getControl("entryentity")).clickRow(1);
        assertEquals(Boolean.FALSE, view.getEnabled().get("delete"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("fpermissiondes"));
        ((EntryGrid) view.getControl("entryentity")).clickRow(0);
        // The save row has no lock, so its delete stays enabled.
        assertEquals(Boolean.TRUE, view.getEnabled().get("delete"));
    }

    @Test
    void deleteRemovesTheFocusedOperationWhateverTheUnsavedCodeAndNeedsOne() throws Exception {
        open(new Designer());
        ((EntryGrid) view.getControl("entryentity")).clickRow(1);
        // After the refused code change row 1 stays focused, and delete removes the focused row
        // regardless of the code left in the editor.
        view.getModel().setValue("fcode", "save");
        view.click("btnok");
        view.itemClick("advcontoolbarap", "delete");
        assertEquals(List.of("save"), codes());
        assertEquals(List.of("save"), mergedOperations().stream().map(o -> o.get("Key")).collect(Collectors.toList()));

        // Without Operations no row is focused, so delete only shows a tip.
        open(new Designer(data -> data.getJSONObject("formmeta").getJSONObject("entitymeta").getJSONArray("Items").getJSONObject(0).remove("Operations")));
        view.itemClick("advcontoolbarap", "delete");
        assertTrue(view.getRecords().contains("tip: 请先选择操作。"));
    }
}
