/*
 * Collects the field controls chosen by the designer action and applies one display property to
 * all of them. parseProperty reads the assistant JSON into a single property name and value. build
 * then sends one setProperty request per collected field to the form designer control. The field
 * list must be filled, and parseProperty must return true, before build is called.
 */
package kd.bos.newdevportal.gpt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.FormDesigner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

class GPTFieldPropertyBuilder {
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos_devportal_new_plugin";
    private static final Log logger = LogFactory.getLog(GPTFieldPropertyBuilder.class);
    private final List<FieldAp> fieldList = new ArrayList<>(16);
    private Object value;
    private String propName;
    private String errorInfo;

    public GPTFieldPropertyBuilder(){
    }

    public List<FieldAp> getFieldList() {
        return this.fieldList;
    }

    /**
     * Keys are checked in a fixed order, and each later non-blank key overwrites the earlier one,
     * so the last one found wins. For example, a fieldbackcolor plus fontweight bold yields
     * FontWeight=bold. fieldtextcolor and fieldforecolor both map to ForeColor.
     */
    public boolean parseProperty(JSONObject jsonObject) {
        String value= jsonObject.getString("fieldbackcolor");
        boolean result = false;
        if(StringUtils.isNotBlank(value)) {
            this.value = value;
            this.propName = "BackColor";
            result = true;
        }
        value= jsonObject.getString("fieldtextcolor");
        if(StringUtils.isNotBlank(value)) {
            this.value = value;
            this.propName = "ForeColor";
            result = true;
        }
        value= jsonObject.getString("fieldforecolor");
        if(StringUtils.isNotBlank(value)) {
            this.value = value;
            this.propName = "ForeColor";
            result = true;
        }

        value= jsonObject.getString("fontsize");
        if(StringUtils.isNotBlank(value)) {
            // A non-integer font size such as 12px stops parsing at once with an error message and
            // false, even if a colour was found earlier.
            try {
                this.value = Integer.valueOf(value);
            } catch (NumberFormatException ignore) {
                logger.warn("error integer value {}", value);
                this.errorInfo = ResManager.loadKDString("字体值应该是整数值。",
                        "GPTFieldPropertyBuilder_0", "bos_devportal_new_plugin", new Object[0]);
                return false;
            }
            this.propName = "FontSize";
            result = true;
        }
        value= jsonObject.getString("fontweight");
        if(StringUtils.isNotBlank(value)) {
            this.value = value;
            this.propName = "FontWeight";
            result = true;
        }

        return result;
    }

    public void build(FormDesigner formDesigner) {
        for(FieldAp fieldAp : this.fieldList) {
            // When the value is blank, no field gets a setProperty call.
            if(StringUtils.isNotBlank(this.value)) {
                Map<String,Object> param = new HashMap<>(16);
                param.put("itemId", fieldAp.getId());
                param.put("propertyName", normalizeProp(fieldAp, this.propName));
                param.put("metaType", "formmeta");
                param.put("value", this.value);
                formDesigner.setProperty(param);
            }
        }
    }

    /**
     * Background colour uses BackColor on EntryFieldAp and FieldBackColor on all other fields.
     * Every other property name passes through unchanged.
     */
    private String normalizeProp(FieldAp fieldAp, String propName) {
        if ("BackColor".equals(propName)) {
            return fieldAp instanceof EntryFieldAp ? "BackColor" : "FieldBackColor";
        }
        return propName;
    }

    /**
     * Falls back to a generic prompt when parsing found no property at all.
     */
    public String getErrorInfo() {
        if (StringUtils.isBlank(errorInfo)) {
            return ResManager.loadKDString("请指定属性信息。",
                    "GPTFieldPropertyBuilder_1", "bos_devportal_new_plugin", new Object[0]);
        }
        return errorInfo;
    }
}
