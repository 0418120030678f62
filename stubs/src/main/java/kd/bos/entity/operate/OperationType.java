/*
 * Stand-in of the platform host: a type of operation that entities can offer, with the form that sets its parameter
 * and whether it works on the entity's data (rather than on the form).
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private final LocaleString name;
    private final boolean disable;
    private final String settingFormId;
    private final boolean entityOperation;

    public OperationType(String id, String name, boolean disable, String settingFormId, boolean entityOperation) {
        this.id = id;
        this.name = new LocaleString(name);
        this.disable = disable;
        this.settingFormId = settingFormId;
        this.entityOperation = entityOperation;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public boolean isEntityOperation() {
        return entityOperation;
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
