/*
 * Forwards script-editor requests to AiModel.ask, sending the param map serialized as JSON under
 * the given key. invokeAiService builds a success or failure map from the reply.
 * invokeAsyncAiService reuses it, strips the data part and pushes the reply to the editor control
 * of the page named by param.page_id.
 */
package kd.bos.devportal.script.npm.gpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.host.AiModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

/**
 * 脚本编辑器的AI服务：把编辑器的请求交给AI模型。
 */
public class GPTScriptServiceImpl {
    private static final Log logger = LogFactory.getLog(GPTScriptServiceImpl.class);
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Control key that receives the pushed reply through invokeControlMethod.
     */
    private static final String CODE = "kingscripteditap";

    /**
     * Asks the model and answers at once: {success:true, data:{llmValue}} or {success:false, message}.
     */
    public static Map<String, Object> invokeAiService(String key, Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        String value = AiModel.ask(key, SerializationUtils.toJsonString(param));
        // A null reply is the only failure case; any non-null reply, whatever its content, counts
        // as success.
        if (value == null) {
            logger.info(String.format("AI服务没有返回结果，key：%s", key));
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("AI服务暂不可用，请稍后再试。", "GPTScriptServiceImpl_0",
                    BOS_DEVPORTAL_PLUGIN));
            return result;
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("llmValue", value);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Hands the request to the model; its reply goes to the editor of the page param.page_id. The answer only says
     * whether the request was taken.
     */
    public static Map<String, Object> invokeAsyncAiService(String key, Map<String, Object> param) {
        Map<String, Object> result = invokeAiService(key, param);
        // Once data is removed, the caller gets only success, or success false with message. On
        // failure data is null, so nothing is pushed.
        Map<String, Object> data = (Map<String, Object>) result.remove("data");
        IFormView view = SessionManager.getCurrent().getView((String) param.get("page_id"));
        // If page_id names no view in the current session, the reply is dropped, yet the result
        // still reports the AI call's success.
        if (data != null && view != null) {
            List<Object> reply = new ArrayList<>(2);
            reply.add(key);
            reply.add(data.get("llmValue"));
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.invokeControlMethod(CODE, "sendEditorGptData", new Object[] { reply });
        }
        return result;
    }
}
