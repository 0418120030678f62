/*
 * Checks the wizard result page that follows creating or extending a page. The static block sets
 * up a layout and an app row. open() builds the custom parameters and opens the form with a new
 * WizardOperationSelectionPlugin. The tests compare the texts the view recorded and its visibility
 * flags against the page type and the create or extend choice. They also check which designer or
 * app form each click shows, and that every click closes the view and returns the opening
 * parameters.
 */
package kd.bos.newdevportal.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.EntityStore;
import kd.bos.host.FormLayouts;

class WizardOperationSelectionPluginTest {
    static {
        // The layout declares the four keys as Labels, so that setting their text is recorded. The
        // saved app has id t_app1, the bizAppId that open() passes, so homehyperlink reads "OM".
        FormLayouts.declare("t_wizard", "{controls:{labelap1:'Label',labelap2:'Label',homehyperlink:'Label',inapptips:'Label'}}");
        DynamicObject app = new DynamicObject("bos_devportal_bizapp");
        app.set("id", "t_app1");
        app.set("name", "OM");
        EntityStore.save(app);
    }

    static IFormView open(String pageType, String isExtend, String isHomePageFrom) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("t_wizard");
        // Map.of rejects null values, so none of the three arguments may be null. Each entry
        // becomes a custom parameter, and the click test later expects these back as return data.
        Map.of("pageType", pageType, "isExtend", isExtend, "isHomePageFrom", isHomePageFrom, "bizAppId", "t_app1",
                "bizUnitId", "unit1", "bizPageId", "page1").forEach(parameter::setCustomParam);
        return IFormView.open(parameter, null, new WizardOperationSelectionPlugin());
    }

    @Test
    void openShowsTheCluesTipsButtonsAndAppNameForTheTypeAndCreateOrExtend() {
        IFormView report = open("2", "no", "no");
        assertEquals(List.of("text inapptips: 报表已成功新建。", "metadata editor: {text=编辑报表}", "text labelap1: 报表已成功新建到“",
                "text labelap2: ”应用里。", "text homehyperlink: OM"), report.getRecords());
        // With isHomePageFrom "no", only appclues shows.
        assertEquals(Map.of("homeclues", false, "appclues", true, "editorentity", false, "editorlayout", false), report.getVisible());
        // With isHomePageFrom "yes", homeclues shows instead of appclues.
        IFormView layout = open("5", "yes", "yes");
        assertEquals(List.of("text inapptips: 布局已成功扩展。", "metadata editor: {text=编辑布局}", "text labelap1: 布局已成功扩展到“",
                "text labelap2: ”应用里。", "text homehyperlink: OM"), layout.getRecords());
        assertEquals(Map.of("homeclues", true, "appclues", false, "editorentity", false, "editorlayout", false), layout.getVisible());
        // Page type "0" records no metadata editor text. It also hides the single "editor" key
        // rather than editorentity and editorlayout.
        IFormView entity = open("0", "yes", "no");
        assertEquals(List.of("text inapptips: 业务对象已成功扩展。", "text labelap1: 业务对象已成功扩展到“", "text labelap2: ”应用里。",
                "text homehyperlink: OM"), entity.getRecords());
        assertEquals(Map.of("homeclues", false, "appclues", true, "editor", false), entity.getVisible());
        // The remaining type and extend pairs are checked only by containment.
        assertTrue(open("0", "no", "no").getRecords().containsAll(List.of("text inapptips: 业务对象已成功新建。", "text labelap1: 业务对象已成功新建到“")));
        assertTrue(open("3", "no", "no").getRecords().contains("metadata editor: {text=编辑参数}"));
        assertTrue(open("1", "yes", "no").getRecords().contains("text labelap1: 页面已成功扩展到“"));
    }

    @Test
    void eachClickOpensItsFormClosesAndHandsTheParamsBack() {
        // Each pair is a control key and the toString of the form it should show; "close" shows
        // none. homehyperlink sends pageType "3" to the app detail form. editorlayout and
        // editorentity send "1" and "0" whatever type the page opened with.
        String[][] clicks = {{"homehyperlink", "bos_devp_appdetail {\"bizAppId\":\"t_app1\",\"bizUnitId\":\"unit1\",\"bizPageId\":\"page1\",\"pageType\":\"3\"}"},
                {"editorlayout", "bos_devp_designer {\"bizPageId\":\"page1\",\"pageType\":\"1\"}"},
                {"editorentity", "bos_devp_designer {\"bizPageId\":\"page1\",\"pageType\":\"0\"}"},
                {"editor", "bos_devp_designer {\"bizPageId\":\"page1\",\"pageType\":\"3\"}"}, {"close", null}};
        for (String[] click : clicks) {
            // A fresh view is opened per click, because each click closes the view.
            IFormView view = open("3", "no", "no");
            view.click(click[0]);
            assertEquals(click[1] == null ? List.of() : List.of(click[1]), view.getShownForms().stream().map(FormShowParameter::toString).toList());
            assertTrue(view.isClosed());
            assertEquals(view.getFormShowParameter().getCustomParams(), view.getReturnData());
        }
    }
}
