package kd.bos.newdevportal.app.my;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 我的应用
 */
public class MyAppUtils {

    private static final String FORM_APP_DETAIL = "bos_devp_appdetail";

    /**
     * Opens the app's detail page, focused on the function unit and the page of the given type.
     */
    public static void showAppDetail(IFormView view, String bizAppId, String bizUnitId, String bizPageId, String pageType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_APP_DETAIL);
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCustomParam("bizUnitId", bizUnitId);
        parameter.setCustomParam("bizPageId", bizPageId);
        parameter.setCustomParam("pageType", pageType);
        view.showForm(parameter);
    }
}
