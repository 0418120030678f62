/* Stand-in of the platform host: a type of operation that entities can offer. */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private final LocaleString name;
    private final boolean disable;

    public OperationType(String id, String name, boolean disable) {
        this.id = id;
        this.name = new LocaleString(name);
        this.disable = disable;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isDisable() {
        return disable;
    }
}
