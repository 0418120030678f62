/* Stand-in of the platform host: the callback id under which the plug-ins hear a confirm's answer. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
