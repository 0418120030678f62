/*
 * Runs the follow-up dialog shown after a wizard creates or extends a business object, page,
 * report, parameter or layout inside an app. afterCreateNewData reads the form's custom
 * parameters, shows one of two clue containers, fills the tip labels and configures the editor
 * buttons for the page type, and stores that type in the page cache. click later reads the cached
 * type to open the matching designer, then closes the dialog. beforeClosed hands the same custom
 * parameters back to the parent view.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.MyAppUtils;
import kd.bos.newdevportal.app.my.PageType;
import kd.bos.newdevportal.util.GotoDesignerUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 继续操作选择
 */
public class WizardOperationSelectionPlugin extends AbstractFormPlugin {

    /**
     * Keys of two alternative clue containers; afterCreateNewData makes exactly one of them
     * visible, depending on the isHomePageFrom parameter.
     */
    private static final String CONTAINER_APP_CLUES = "appclues";
    private static final String CONTAINER_HOME_CLUES = "homeclues";
    /**
     * This hyperlink label gets the app's name as its text, and clicking it opens the app details
     * view.
     */
    private static final String HYPERLINK_HOME = "homehyperlink";

    /**
     * There is no case for this key in click, so it falls to the default branch and is handled
     * only by the common close at the end.
     */
    private static final String BTN_CLOSE = "close";

    private static final String BTN_EDITOR_LAYOUT = "editorlayout";

    private static final String BTN_EDITOR_ENTITY = "editorentity";

    private static final String BTN_EDITOR = "editor";

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

    public WizardOperationSelectionPlugin(){
        super();
    }

    @Override
    public void registerListener(EventObject e){
        // click only receives events from the keys registered here, so a new button must be added
        // to this list as well.
        addClickListeners(BTN_CLOSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT, HYPERLINK_HOME, BTN_EDITOR);
    }


    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String isHomePageFrom = (String) map.get("isHomePageFrom");
        // Any value other than "yes", including a missing parameter, takes the else branch and
        // shows the app clues instead of the home clues.
        if (StringUtils.isNotBlank(isHomePageFrom) && "yes".equals(isHomePageFrom)) {
            getView().setVisible(Boolean.TRUE, WizardOperationSelectionPlugin.CONTAINER_HOME_CLUES);
            getView().setVisible(Boolean.FALSE, WizardOperationSelectionPlugin.CONTAINER_APP_CLUES);
        } else {
            getView().setVisible(Boolean.FALSE, WizardOperationSelectionPlugin.CONTAINER_HOME_CLUES);
            getView().setVisible(Boolean.TRUE, WizardOperationSelectionPlugin.CONTAINER_APP_CLUES);

        }
        //0 业务对象 1页面 2报表 3参数 5布局
        String pageType = (String) map.get("pageType");
        // click reads the type back from this cache key to choose the designer for the generic
        // editor button, rather than from the show parameters.
        getPageCache().put("pageType_cache", pageType);

        String isExtendStr = (String) map.get("isExtend");
        boolean isExtend = StringUtils.isNotBlank(isExtendStr) && "yes".equals(isExtendStr);
        String code = setPageAccordContent(pageType, isExtend);
        // The resource key is the page type plus "1" for extend or "0" for create; for example, a
        // report being extended gives "2" + "1" = "21".
        Tuple<String, String> tuple = getRes(code + (isExtend ? "1" : "0"));
        Label labelap1 = this.getControl("labelap1");
        // The two halves of the split message are placed around the hyperlink, so the app name set
        // below appears where the message's placeholder was.
        labelap1.setText(tuple.item1);
        Label labelap2 = this.getControl("labelap2");
        labelap2.setText(tuple.item2);
        String bizAppId = (String)map.get("bizAppId");
        // Loads only the name field of the app record whose id equals the bizAppId parameter.
        DynamicObject appObj =
                BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp","name", new QFilter[]{new QFilter("id","=",bizAppId)});
        String name = appObj.getString("name");
        Label hyperlink_home = this.getControl(HYPERLINK_HOME);
        hyperlink_home.setText(name);
    }






    @Override
    public void click(EventObject evt) {
        String pageType_cache = this.getPageCache().get("pageType_cache");
        // The bizPageId parameter identifies the created or extended form that the designer opens.
        String formId = (String)getView().getFormShowParameter().getCustomParam("bizPageId");
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case HYPERLINK_HOME:
                gotoAppDetails();
                break;
            case BTN_EDITOR_LAYOUT:
                // The layout and entity buttons ignore the cached type and always open the page
                // designer or the entity designer respectively.
                GotoDesignerUtils.gotoDesigner(PageType.Page.getValue(), this.getView(), formId);
                break;
            case BTN_EDITOR_ENTITY:
                GotoDesignerUtils.gotoDesigner(PageType.EntityObject.getValue(), this.getView(), formId);
                break;
            case BTN_EDITOR:
                GotoDesignerUtils.gotoDesigner(pageType_cache, this.getView(), formId);
                break;
            default:
                break;
        }
        // Runs for every registered key, so the dialog closes after any click, including close and
        // keys with no case.
        this.getView().close();
    }

    private void gotoAppDetails() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String bizAppId = (String) map.get("bizAppId");
        String bizUnitId = (String) map.get("bizUnitId");
        String bizPageId = (String) map.get("bizPageId");
        //0 业务对象 1页面 2报表 3参数 5布局
        String pageType = (String) map.get("pageType");
        // Forwards the four show parameters unchanged, so the app details view opens in the
        // context this dialog was given.
        MyAppUtils.showAppDetail(this.getView(), bizAppId, bizUnitId, bizPageId, pageType);
    }

    /**
     * Sets the "successfully created/extended" tip, then hides or renames buttons for the type. It
     * returns pageType unchanged, and afterCreateNewData uses that value as the first part of the
     * getRes key.
     */
    private String setPageAccordContent(String pageType, boolean isExtend) {
        Label inAppTips = this.getControl("inapptips");
        if (isExtend) {
            inAppTips.setText(getObjectExtTips(pageType));
        } else {
            inAppTips.setText(getObjectCreateTips(pageType));
        }

        // Type "0" keeps the separate entity and layout buttons and hides the generic editor.
        // Types "1", "2", "3" and "5" hide those two buttons and relabel the generic editor for
        // their kind.
        switch (pageType) {
            case "0":
                //业务对象
                this.getView().setVisible(Boolean.FALSE, BTN_EDITOR);
                break;
            case "1":
                //页面
                this.getView().setVisible(Boolean.FALSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT);
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑页面", "WizardOperationSelectionPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])));
                break;
            case "2":
                //报表
                this.getView().setVisible(Boolean.FALSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT);
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑报表", "WizardOperationSelectionPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])));
                break;
            case "3":
                //参数
                this.getView().setVisible(Boolean.FALSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT);
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑参数", "WizardOperationSelectionPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])));
                break;
            case "5":
                //布局
                this.getView().setVisible(Boolean.FALSE, BTN_EDITOR_ENTITY, BTN_EDITOR_LAYOUT);
                this.setButtonName(BTN_EDITOR, new LocaleString(ResManager.loadKDString("编辑布局", "WizardOperationSelectionPlugin_8", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0])));
                break;
            // For any other type all three editor buttons stay visible under their metadata names.
            default:
                break;
        }
        return pageType;
    }

    private void setButtonName(String key, ILocaleString name) {
        // The button text is changed through a control-metadata update with a "text" entry rather
        // than through a Label control.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("text", name);
        this.getView().updateControlMetadata(key, paramMap);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The whole custom-parameter map is returned to the parent, so the caller receives the
        // same ids and flags it passed in.
        this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParams());
    }

    private String getObjectCreateTips(String pageType) {
        // Starts with the business-object text, which type "0" and any unlisted type keep; the
        // other types overwrite it.
        String value = ResManager.loadKDString("业务对象已成功新建。", "WizardOperationSelectionPlugin_9", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        switch (pageType) {
            case "0":
                //业务对象
                break;
            case "1":
                //页面
                value = ResManager.loadKDString("页面已成功新建。", "WizardOperationSelectionPlugin_10", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "2":
                //报表
                value = ResManager.loadKDString("报表已成功新建。", "WizardOperationSelectionPlugin_11", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "3":
                //参数
                value = ResManager.loadKDString("参数已成功新建。", "WizardOperationSelectionPlugin_12", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "5":
                value = ResManager.loadKDString("布局已成功新建。", "WizardOperationSelectionPlugin_13", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        return value;
    }

    private String getObjectExtTips(String pageType) {
        // Same mapping as getObjectCreateTips, but with "extended" texts; the business-object text
        // is again the fallback.
        String value = ResManager.loadKDString("业务对象已成功扩展。", "WizardOperationSelectionPlugin_14", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
        switch (pageType) {
            case "0":
                //业务对象
                break;
            case "1":
                //页面
                value = ResManager.loadKDString("页面已成功扩展。", "WizardOperationSelectionPlugin_15", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "2":
                //报表
                value = ResManager.loadKDString("报表已成功扩展。", "WizardOperationSelectionPlugin_16", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "3":
                //参数
                value = ResManager.loadKDString("参数已成功扩展。", "WizardOperationSelectionPlugin_17", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "5":
                value = ResManager.loadKDString("布局已成功扩展。", "WizardOperationSelectionPlugin_18", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 获取提示内容
     *
     * @param key 编码
     * @return 提示内容
     */
    private Tuple<String, String> getRes(String key) {
        // Pairs not listed in the switch, such as "00" (business object created) or unknown types,
        // use the default message.
        String value;
        switch (key) {
            case "01":
                value = ResManager.loadKDString("业务对象已成功扩展到“%s”应用里。", "WizardOperationSelectionPlugin_20", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "10":
                value = ResManager.loadKDString("页面已成功新建到“%s”应用里。", "WizardOperationSelectionPlugin_21", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "11":
                value = ResManager.loadKDString("页面已成功扩展到“%s”应用里。", "WizardOperationSelectionPlugin_22", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "20":
                value = ResManager.loadKDString("报表已成功新建到“%s”应用里。", "WizardOperationSelectionPlugin_23", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "21":
                value = ResManager.loadKDString("报表已成功扩展到“%s”应用里。", "WizardOperationSelectionPlugin_24", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "30":
                value = ResManager.loadKDString("参数已成功新建到“%s”应用里。", "WizardOperationSelectionPlugin_25", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "31":
                value = ResManager.loadKDString("参数已成功扩展到“%s”应用里。", "WizardOperationSelectionPlugin_26", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "50":
                value = ResManager.loadKDString("布局已成功新建到“%s”应用里。", "WizardOperationSelectionPlugin_27", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            case "51":
                value = ResManager.loadKDString("布局已成功扩展到“%s”应用里。", "WizardOperationSelectionPlugin_28", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
            default:
                value = ResManager.loadKDString("业务对象已成功新建到“%s”应用里。", "WizardOperationSelectionPlugin_29", BOS_DEVPORTAL_NEW_PLUGIN, new Object[0]);
                break;
        }
        if (StringUtils.isNotEmpty(value)) {
            // split takes a regex, and "%s" matches the placeholder literally. For example,
            // "页面已成功新建到“%s”应用里。" gives "页面已成功新建到“" and "”应用里。", the text before and after the app
            // name.
            String[] strings = value.split("%s");
            // When the translated text has no placeholder, has more than one, or ends with the
            // placeholder (trailing empty parts are dropped), the length is not 2 and the code
            // falls through to the fixed pair.
            if (strings.length == 2) {
                return new Tuple<>(strings[0], strings[1]);
            }
        }
        // The fixed pair is the two halves of the default business-object-created message.
        return new Tuple<>("业务对象已成功新建到“", "”应用里。");
    }
}
