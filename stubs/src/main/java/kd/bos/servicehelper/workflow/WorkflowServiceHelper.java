/* Stand-in of the platform host: workflow services; a model's deploy file (DeployXml) puts its rows into the store. */
package kd.bos.servicehelper.workflow;

import kd.bos.host.EntityStore;
import kd.bos.metadata.deploy.DeployXml;

public class WorkflowServiceHelper {
    public static void deployModel(String xml) {
        DeployXml.read(xml).forEach(EntityStore::save);
    }
}
