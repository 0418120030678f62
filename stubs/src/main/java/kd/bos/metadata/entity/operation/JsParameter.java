/* Stand-in of the platform host: the parameter of running a script. */
package kd.bos.metadata.entity.operation;

public class JsParameter extends OperationParameter {
    private String jsCode;

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }
}
