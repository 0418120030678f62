package kd.bos.newdevportal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 打开设计器
 */
public class GotoDesignerUtils {

    private static final String FORM_DESIGNER = "bos_devp_designer";

    /**
     * Opens the designer of the page; the page type (see PageType) tells it to edit a business object, a page, a
     * report, a parameter or a layout.
     */
    public static void gotoDesigner(String pageType, IFormView view, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_DESIGNER);
        parameter.setCustomParam("bizPageId", formId);
        parameter.setCustomParam("pageType", pageType);
        view.showForm(parameter);
    }
}
