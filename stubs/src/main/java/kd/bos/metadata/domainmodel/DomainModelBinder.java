/* Stand-in of the platform host: the options of a metadata serializer; the stand-in writes names as plain text. */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private String lcId;
    private boolean writeInheritFlag;
    private boolean serializeDefaultValue;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }
}
