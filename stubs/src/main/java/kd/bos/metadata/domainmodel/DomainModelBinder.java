/* Stand-in of the platform host: the options of a metadata serializer; the stand-in writes names as plain text. */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    public void setLCId(String lcId) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
    }
}
