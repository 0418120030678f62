/* Stand-in of the platform host: what a form is opened with (form id, custom params, close callback). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private String pageId = java.util.UUID.randomUUID().toString().replace("-", "");
    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;
    /** Host side: the id of a stored row of the form's entity to show instead of a new one. */
    private Object pkId;
    private String rootPageId;
    private String parentFormId;

    /** A parameter of the form named by "formId", with the other entries as custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        params.forEach((k, v) -> {
            if ("formId".equals(k)) {
                parameter.setFormId((String) v);
            } else {
                parameter.setCustomParam(k, v);
            }
        });
        return parameter;
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** How a form is shown has nothing to show here. */
    public void setShowFullScreen(boolean showFullScreen) {
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public void setCaption(String caption) {
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    @Override
    public String toString() {
        return formId + " " + com.alibaba.fastjson.JSON.toJSONString(customParams);
    }
}
