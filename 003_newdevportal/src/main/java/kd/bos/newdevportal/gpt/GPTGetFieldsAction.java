/*
 * Returns a text description of a page's fields for the assistant, built by FieldsPromptBuilder
 * for the page id in PAGE_ID. GETFIELDS or an empty action uses getDesc, GETMUSTINPUT uses
 * getDescWithMustInput, and any other action raises a business exception. The text is returned
 * under actionresult.
 */
package kd.bos.newdevportal.gpt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.dao.FieldsPromptBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;

public class GPTGetFieldsAction implements IGPTAction {
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos_devportal_new_plugin";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		String pageId = params.get("PAGE_ID");
		String desc;
		if ("GETFIELDS".equals(action) || "".equals(action)) {
			desc = FieldsPromptBuilder.getDesc(pageId);
		} else if ("GETMUSTINPUT".equals(action)) {
			desc = FieldsPromptBuilder.getDescWithMustInput(pageId);
		} else {
			throw new KDBizException(
					ResManager.loadKDString("错误的Action%1$s", 
							"GPTGetFieldsAction_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {action}));
		}
		Map<String, String> result = new HashMap(16);
		result.put("actionresult", desc);
		return result;
	}
}
