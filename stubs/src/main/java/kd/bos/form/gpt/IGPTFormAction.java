/* Stand-in of the platform host: an assistant action run on an open page, found by its page id. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
