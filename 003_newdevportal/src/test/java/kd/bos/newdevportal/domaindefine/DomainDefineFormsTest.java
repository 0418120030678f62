/*
 * Drives the rule, validator and integer property forms through views opened on the test host.
 * Before any test runs, the static block declares two form layouts and registers two operation
 * types. open builds a FormShowParameter and opens the view under the given plugin. save clicks
 * the save item and reports either "saved" or the first record the view wrote. Each test sets the
 * current ISV itself, because that setting is shared across tests.
 */
package kd.bos.newdevportal.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;
import kd.bos.isv.ISVService;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;

class DomainDefineFormsTest {
    static {
        // The rule layout's checkboxes all start false, and the rule test sets them one at a time
        // to get past the trigger and scope checks.
        FormLayouts.declare("t_rule", "{fields:{add:false,load:false,fieldchanged:false,formrule:false,list:false,report:false}}");
        // Makes both operation fields multi-select combos; the validator test reads their offered
        // items back from the records.
        FormLayouts.declare("t_validator", "{controls:{opwhitelist:'MulComboEdit',opblacklist:'MulComboEdit'}}");
        OperationTypeLoader.register("t_save", "保存", false);
        // t_old, registered with true, is the type the validator test expects to be left out of
        // the offered items.
        OperationTypeLoader.register("t_old", "旧", true);
    }

    static IFormView open(String formId, AbstractFormPlugin plugin, IFormView parent, OperationStatus status, Object pk,
            Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.setPkId(pk);
        // Each map entry becomes a custom param; this is how the property test passes the editor
        // map under "editor".
        params.forEach(parameter::setCustomParam);
        return IFormView.open(parameter, parent, plugin);
    }

    static String save(IFormView view) {
        // Records are cleared first so that get(0) is this save's message; itemClick returns true
        // when the save goes through.
        view.getRecords().clear();
        return view.itemClick("toolbarap", "baritemap1", "save") ? "saved" : view.getRecords().get(0);
    }

    @Test
    void ruleSaveIsCancelledUntilNumberTriggerAndScopeAreSet() {
        ISVService.setCurrent("isv1");
        IFormView view = open("t_rule", new RulePlugin(), null, OperationStatus.ADDNEW, null, Map.of());
        assertEquals("isv1", view.getModel().getValue("isv"));
        // Checks run in this order: number empty, number format, trigger, scope. Fixing each one
        // moves the error on to the next; "rule 1" passes the empty check but fails the format
        // check.
        assertEquals("error: 编码不能为空。", save(view));
        view.getModel().setValue("number", "rule 1");
        assertEquals("error: 编码只能以字母、数字和下划线组成。", save(view));
        view.getModel().setValue("number", "rule_1");
        assertEquals("error: 触发时机不能为空", save(view));
        view.getModel().setValue("fieldchanged", true);
        assertEquals("error: 适用范围不能为空", save(view));
        view.getModel().setValue("report", true);
        assertEquals("saved", save(view));
        assertEquals(OperationStatus.ADDNEW, view.getFormShowParameter().getStatus());
    }

    @Test
    void recordsOfAnotherIsvAreLockedAndViewStatusHidesSave() {
        DynamicObject row = new DynamicObject("t_rule");
        row.set("id", 7L);
        row.set("isv", "ISV1");
        EntityStore.save(row);
        ISVService.setCurrent("isv1");
        IFormView own = open("t_rule", new RulePlugin(), null, OperationStatus.EDIT, 7L, Map.of());
        assertEquals(OperationStatus.EDIT, own.getFormShowParameter().getStatus());
        // The owner keeps EDIT even though the stored "ISV1" differs in case from the current
        // "isv1", and nothing is hidden.
        assertTrue(own.getVisible().isEmpty());
        IFormView viewed = open("t_rule", new RulePlugin(), null, OperationStatus.VIEW, 7L, Map.of());
        assertEquals(Map.of("baritemap1", false), viewed.getVisible());
        ISVService.setCurrent("isv2");
        IFormView other = open("t_rule", new RulePlugin(), null, OperationStatus.EDIT, 7L, Map.of());
        // Another ISV is forced into VIEW, which hides the save item just as opening in VIEW does.
        assertEquals(OperationStatus.VIEW, other.getFormShowParameter().getStatus());
        assertEquals(Map.of("baritemap1", false), other.getVisible());
        row.set("isv", null);
        EntityStore.save(row);
        // A record with no ISV is still locked for a user who has a current ISV; with no current
        // ISV, the same record opens in EDIT.
        assertEquals(OperationStatus.VIEW, open("t_rule", new RulePlugin(), null, OperationStatus.EDIT, 7L, Map.of())
                .getFormShowParameter().getStatus());
        ISVService.setCurrent(null);
        assertEquals(OperationStatus.EDIT, open("t_rule", new RulePlugin(), null, OperationStatus.EDIT, 7L, Map.of())
                .getFormShowParameter().getStatus());
    }

    @Test
    void validatorOffersEnabledTypesRefusesLongListsAndResetsCacheAfterSave() {
        ISVService.setCurrent("isv1");
        IFormView view = open("t_validator", new ValidatorPlugin(), null, OperationStatus.ADDNEW, null, Map.of());
        assertTrue(view.getRecords().contains("items opwhitelist: [t_save=保存]"));
        assertTrue(view.getRecords().contains("items opblacklist: [t_save=保存]"));
        view.getModel().setValue("number", "v1");
        // 1001 characters is one over the limit; 1000 is accepted for the white list, as the next
        // step shows.
        view.getModel().setValue("opwhitelist", "x".repeat(1001));
        assertEquals("error: 允许选用操作字段过长，请删减后重新保存", save(view));
        view.getModel().setValue("opwhitelist", "x".repeat(1000));
        view.getModel().setValue("opblacklist", "x".repeat(1001));
        assertEquals("error: 禁止选用操作字段过长，请删减后重新保存", save(view));
        view.getModel().setValue("opblacklist", ",t_save,");
        assertEquals("saved", save(view));
        int resets = ValidationTypeLoader.getResets();
        view.afterDoOperation("save", false);
        view.afterDoOperation("audit", true);
        assertEquals(resets, ValidationTypeLoader.getResets());
        // Only a successful save resets the validation type cache. A failed save and a successful
        // audit leave the count unchanged, while the upper-case "SAVE" still counts.
        view.afterDoOperation("SAVE", true);
        assertEquals(resets + 1, ValidationTypeLoader.getResets());
    }

    @Test
    void integerPropertyRestoresChecksInOrderAndHandsTheMapBack() {
        ISVService.setCurrent(null);
        IFormView parent = open("t_validator", new ValidatorPlugin(), null, OperationStatus.ADDNEW, null, Map.of());
        IFormView view = open("t_integer", new PropertyIntegerPlugin(), parent, OperationStatus.ADDNEW, null,
                Map.of("editor", Map.of("min", -1, "max", -5, "default", 3)));
        // restore copies the editor map into the model without checks, so max reads -5 even though
        // it is below min.
        assertEquals(-5, view.getModel().getValue("max"));
        String[] tips = {"最小值不能小于零", "最小值不能大于最大值。", "默认值不能小于最小值。", "默认值不能大于最大值。"};
        // Each row's first failing check is the one its tip names; {-1,-5,3} also has min above
        // max, yet the negative min is reported first.
        int[][] values = {{-1, -5, 3}, {4, 2, 3}, {1, 5, 0}, {1, 5, 6}};
        for (int i = 0; i < tips.length; i++) {
            view.getModel().setValue("min", values[i][0]);
            view.getModel().setValue("max", values[i][1]);
            view.getModel().setValue("default", values[i][2]);
            parent.getRecords().clear();
            assertFalse(view.itemClick("toolbarap", "baritemap1", "save"));
            // Tips land in the parent view's records, not in the property view's.
            assertEquals(List.of("tip: " + tips[i]), parent.getRecords());
        }
        view.getModel().setValue("default", 5);
        assertTrue(view.itemClick("toolbarap", "baritemap1", "save"));
        // Once every check passes, the map handed back holds the form's values: min 1, max 5,
        // default 5.
        assertEquals(Map.of("min", 1, "max", 5, "default", 5), view.getReturnData());
        view.getModel().setValue("min", -1);
        view.getRecords().clear();
        parent.getRecords().clear();
        // Closing with min -1 runs the check without tips: it fails, nothing reaches the parent,
        // and the view records only that it closed.
        view.close();
        assertEquals(List.of("closed"), view.getRecords());
        assertTrue(parent.getRecords().isEmpty());
    }
}
