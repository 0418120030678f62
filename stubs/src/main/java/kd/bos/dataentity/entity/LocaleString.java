/* Stand-in of the platform host: a text in several languages; here it keeps one. */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    public String getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
