/* Stand-in of the platform host: reads a deploy file (this stand-in's XML, through dom4j) into its deploy object. */
package kd.bos.dataentity.serialization;

import kd.bos.metadata.deploy.DeployXml;

public class DcxmlSerializer {
    private final DcBinder binder;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
    }

    public void setNeedDBIgnore(boolean ignore) {
    }

    public Object deserializeFromString(String xml, Object baseObject) {
        return binder.bind(DeployXml.read(xml));
    }
}
