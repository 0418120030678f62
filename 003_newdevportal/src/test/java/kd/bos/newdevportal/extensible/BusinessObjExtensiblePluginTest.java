/*
 * Exercises the extensibility tab, which lists a business object's fields, rules, operations,
 * plugins and layouts and locks single properties for extension. Before each test the tab layout
 * is declared and BusinessObjExtensiblePlugin is opened as the child of a fresh Designer. column
 * reads one column of an entry grid, and fieldLocks reads the first ExtElements group of the
 * merged entitymeta. The tests tick lock boxes, switch tree nodes, tabs and layouts, and check the
 * ExtElements that the designer merge writes.
 */
package kd.bos.newdevportal.extensible;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormLayouts;
import kd.bos.newdevportal.entity.Designer;

class BusinessObjExtensiblePluginTest {

    private Designer designer;
    private BusinessObjExtensiblePlugin plugin;
    private IFormView view;

    @BeforeEach
    void open() throws Exception {
        FormLayouts.declare("ide_objextensible", "{controls:{treeviewap:'TreeView',entitytabap:'Tab',layouttabap:'Tab',"
                + "searchap:'Search',layout:'ComboEdit'},entries:{entryfield:['group','propertynumber','propertyname','id','isextendfield'],"
                + "entrybusinessrules:['ruleid','conditiondesc','ruledesc','rulestate','rulecondition','isextendrule'],"
                + "entrybusinessoper:['operationnumber','operationname','operationid','parameter','checker','permission','network'],"
                + "entryoperplugins:['reference','pluginname','pluginclass','operationid2'],"
                + "entrypagerules:['conditiondesc2','ruledesc2','rulestate2','ruleid2','rulecondition2','isextendrule2'],"
                + "entryplugins:['pluginname2','pluginclass2']}}");
        designer = new Designer();
        plugin = new BusinessObjExtensiblePlugin();
        view = designer.open("ide_objextensible", plugin);
    }

    private List<String> column(String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private JSONObject fieldLocks(Map<String, Object> content) {
        JSONObject entityMeta = ((JSONObject) content.get("formmeta")).getJSONObject("entitymeta");
        return entityMeta.getJSONArray("ExtElements").getJSONObject(0);
    }

    @Test
    void openFillsTheTabAndMergeWritesTheFieldLocks() {
        // The modifier shows as the user name inserted for id 1001 rather than as the id.
        DynamicObject header = view.getModel().getDataEntity();
        assertEquals("demo_bill", header.getString("number"));
        assertEquals("Alice", header.getString("modifierid"));
        TreeView tree = view.getControl("treeviewap");
        // The tree root is captioned with the bill's name followed by its number in brackets.
        assertEquals("Demo bill(demo_bill)", tree.getRoot().getText());
        assertEquals(3, tree.getRoot().getChildren().size());
        // Before any node is clicked, only the Name property is listed.
        assertEquals(List.of("Name"), column("entryfield", "propertynumber"));

        tree.clickNode("F1");
        assertEquals(List.of("Name", "MustInput", "MaxLength"), column("entryfield", "propertynumber"));
        // MustInput is already locked in designer.json and its check box is disabled, so that lock
        // cannot be taken off here.
        assertEquals(List.of("false", "true", "false"), column("entryfield", "isextendfield"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("isextendfield[1]"));
        // This locks MaxLength of F1; the grid is reloaded when F3 is clicked, but the lock is
        // kept for the merge.
        view.getModel().setValue("isextendfield", true, 2);
        tree.clickNode("F3");
        assertEquals(List.of("Name", "MustInput"), column("entryfield", "propertynumber"));
        // Row 0 of F3's list locks its Name.
        view.getModel().setValue("isextendfield", true, 0);

        JSONObject locks = fieldLocks(designer.merge(plugin));
        assertEquals("Field", locks.getString("Type"));
        // Items hold one entry per field with its locked properties, combining the stored
        // MustInput lock with the two new ones.
        assertEquals("[{\"Id\":\"F1\",\"Props\":[{\"Id\":\"MustInput\"},{\"Id\":\"MaxLength\"}]},{\"Id\":\"F3\",\"Props\":[{\"Id\":\"Name\"}]}]",
                locks.getJSONArray("Items").toJSONString());

        // F3 is still shown, so this unlocks its Name, and the next merge, which reparses the
        // cache, has no F3 left.
        view.getModel().setValue("isextendfield", false, 0);
        assertFalse(fieldLocks(designer.merge(plugin)).toJSONString().contains("F3"));
    }

    @Test
    void aFieldLockAfterTheOperationsTabOfABillWithoutOperationsIsMerged() throws Exception {
        // The bill has no Operations, and the operations tab is selected before a field lock is
        // set, to check that the lock still merges.
        designer = new Designer(data -> data.getJSONObject("formmeta").getJSONObject("entitymeta").getJSONArray("Items").getJSONObject(0).remove("Operations"));
        view = designer.open("ide_objextensible", plugin = new BusinessObjExtensiblePlugin());
        ((Tab) view.getControl("entitytabap")).selectTab("businessoper");
        // The field grid still lists the node shown at open, whose Name lock merges under PK1 next
        // to the stored F1 lock.
        view.getModel().setValue("isextendfield", true, 0);
        assertEquals("[{\"Id\":\"F1\",\"Props\":[{\"Id\":\"MustInput\"}]},{\"Id\":\"PK1\",\"Props\":[{\"Id\":\"Name\"}]}]",
                fieldLocks(designer.merge(plugin)).getJSONArray("Items").toJSONString());
    }

    @Test
    void tabsListRulesOperationsPluginsAndLayouts() {
        Tab tab = view.getControl("entitytabap");
        // Each tab loads its grid when it is selected.
        tab.selectTab("businessrule");
        assertEquals(List.of("R1"), column("entrybusinessrules", "ruleid"));
        view.getModel().setValue("isextendrule", true, 0);
        tab.selectTab("businessoper");
        assertEquals(List.of("save", "audit"), column("entrybusinessoper", "operationnumber"));
        // This is network on row 1, audit, which merges as an Operation lock on OP2.
        view.getModel().setValue("network", true, 1);
        tab.selectTab("operationplugin");
        assertEquals(List.of("Save(save)"), column("entryoperplugins", "reference"));
        assertEquals(List.of("SaveOpPlugin"), column("entryoperplugins", "pluginname"));

        // Choosing the bill business type lists the form rules and shows the layout combo, filled
        // from the two form design rows as name (number).
        view.getModel().setValue("businesstype", "bill");
        assertEquals(List.of("FR1"), column("entrypagerules", "ruleid2"));
        assertEquals(Boolean.TRUE, view.getVisible().get("layout"));
        ComboEdit layouts = view.getControl("layout");
        assertEquals(List.of("Demo bill (demo_bill)", "Mobile (demo_bill_mob)"),
                layouts.getComboItems().stream().map(i -> i.getCaption()).collect(Collectors.toList()));
        // FR1 is locked before the layout switch, and the lock survives the switch into the merge.
        view.getModel().setValue("isextendrule2", true, 0);
        tab.selectTab("pluginmanage");
        assertEquals(List.of("demo.DemoFormPlugin"), column("entryplugins", "pluginclass2"));
        // Switching to layout L1 swaps in its plugins and empties the page rules.
        view.getModel().setValue("layout", "L1");
        assertEquals(List.of("demo.MobPlugin"), column("entryplugins", "pluginclass2"));
        assertEquals(List.of(), column("entrypagerules", "ruleid2"));

        Map<String, Object> content = designer.merge(plugin);
        JSONObject formMeta = (JSONObject) content.get("formmeta");
        // Form rule locks merge into formmeta under PK1, while business rule and operation locks
        // merge into entitymeta under E1 and OP2.
        assertEquals("[{\"Items\":[{\"Id\":\"PK1\",\"Props\":[{\"Id\":\"FR1\"}]}],\"Type\":\"FormRule\"}]",
                formMeta.getJSONArray("ExtElements").toJSONString());
        String entityLocks = formMeta.getJSONObject("entitymeta").getJSONArray("ExtElements").toJSONString();
        assertTrue(entityLocks.contains("{\"Items\":[{\"Id\":\"E1\",\"Props\":[{\"Id\":\"R1\"}]}],\"Type\":\"BizRule\"}"), entityLocks);
        assertTrue(entityLocks.contains("{\"Items\":[{\"Id\":\"OP2\",\"Props\":[{\"Id\":\"network\"}]}],\"Type\":\"Operation\"}"), entityLocks);
    }

    @Test
    void searchFocusesTheHitsInTurnAndTellsOfNone() {
        Search search = view.getControl("searchap");
        TreeView tree = view.getControl("treeviewap");
        // ( matches more than one node: the first entry focuses PK1, and the next moves to another
        // hit and caches its id in rootID_cache.
        search.enter("(");
        assertEquals("PK1", tree.getFocusNodeId());
        search.enter("(");
        assertFalse("PK1".equals(tree.getFocusNodeId()));
        assertEquals(tree.getFocusNodeId(), view.getPageCache().get("rootID_cache"));
        // A search with a single hit focuses F3 and loads its properties.
        search.enter("(item)");
        assertEquals("F3", tree.getFocusNodeId());
        assertEquals(List.of("Name", "MustInput"), column("entryfield", "propertynumber"));
        search.enter("nothing");
        assertEquals("tip: 不存在与“nothing”的相关数据。", view.getRecords().get(view.getRecords().size() - 1));
    }
}
