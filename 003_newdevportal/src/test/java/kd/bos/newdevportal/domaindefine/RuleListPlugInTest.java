/*
 * Checks that the rule list page shows only those form rule action types of meta type t_meta that
 * fit the page's model type. The static block declares the page layout and stores three domain
 * models, each naming its element types. It also registers three t_meta action types and one under
 * t_other, which no page here lists. rows opens the page through RuleListPlugIn with metatype and,
 * when given, modeltype, then joins each entryentity row's columns with pipes, or returns the
 * view's records when the model type is left out.
 */
package kd.bos.newdevportal.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;

class RuleListPlugInTest {
    static {
        FormLayouts.declare("t_rulelist", "{entries:{entryentity:['number','name','desc','evt','servicetype']}}");
        model("t_BillModel", "MainEntity", "CardEntryRowAp");
        model("ReportFormModel", "ReportEntity", "ReportListAp");
        model("t_OtherModel", "ReportListAp");
        FormRuleActionTypeCache.register(new FormRuleActionType("t_meta", "a_all", "全部", "d1", 15, true, true, true));
        FormRuleActionTypeCache.register(new FormRuleActionType("t_meta", "a_card", "卡片", "d2", 2, false, true, false));
        FormRuleActionTypeCache.register(new FormRuleActionType("t_meta", "a_report", "报表", "d3", 4, false, false, false));
        FormRuleActionTypeCache.register(new FormRuleActionType("t_other", "a_elsewhere", "别处", "d4", 15, true, false, false));
    }

    static void model(String modelType, String... elementTypes) {
        DynamicObject row = new DynamicObject("bos_domainmodel");
        row.set("id", modelType);
        // The model's data holds one category whose ElementTypes list one Id per given element
        // type; t_OtherModel, for example, gets only ReportListAp.
        row.set("data", Map.of("Categories", List.of(Map.of("ElementTypes", Arrays.stream(elementTypes).map(id -> Map.of("Id", id)).toList()))));
        EntityStore.save(row);
    }

    static List<String> rows(String modelType) {
        IFormView view = DomainDefineFormsTest.open("t_rulelist", new RuleListPlugIn(), null, OperationStatus.ADDNEW, null,
                modelType == null ? Map.of("metatype", "t_meta") : Map.of("modeltype", modelType, "metatype", "t_meta"));
        // Without a model type the page does not load its rows, so its output is the error it
        // records.
        if (modelType == null) {
            return view.getRecords();
        }
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> String.join("|", r.getString("number"), r.getString("name"), r.getString("desc"), r.getString("evt"), r.getString("servicetype")))
                .collect(Collectors.toList());
    }

    @Test
    void listsTheActionTypesOfTheMetaTypeThatFitTheModelType() {
        assertEquals(List.of("a_all|全部|d1|创建、值更新、加载|表单、卡片控件、报表控件、列表控件", "a_card|卡片|d2|值更新|卡片控件"), rows("t_BillModel"));
    }

    @Test
    void reportBitNeedsTheReportModelTypeAndNoModelTypeIsAnError() {
        assertEquals(List.of("a_all|全部|d1|创建、值更新、加载|表单、卡片控件、报表控件、列表控件", "a_report|报表|d3||报表控件"), rows("ReportFormModel"));
        // t_OtherModel carries ReportListAp yet lists no type at all, not even a_all, so having a
        // report element is not enough on its own.
        assertEquals(List.of(), rows("t_OtherModel"));
        assertEquals(List.of("error: 该页面需要传入modeltype。"), rows(null));
    }
}
