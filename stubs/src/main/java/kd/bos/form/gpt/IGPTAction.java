/* Stand-in of the platform host: an assistant action. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
