/* Stand-in of the platform host: the binder of script deploy files; its class loader finds the system entities. */
package kd.bos.metadata.deploy;

public class DeployScriptBinder {
}
