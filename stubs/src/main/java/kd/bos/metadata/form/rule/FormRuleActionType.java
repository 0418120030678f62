/* Stand-in of the platform host: a type of form rule action: its meta type, service-type bits and events. */
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private final String metaType;
    private final String id;
    private final String name;
    private final String desc;
    private final int serviceTypes;
    private final boolean supportItemAdded;
    private final boolean supportFieldChanged;
    private final boolean supportInitialized;

    public FormRuleActionType(String metaType, String id, String name, String desc, int serviceTypes,
            boolean supportItemAdded, boolean supportFieldChanged, boolean supportInitialized) {
        this.metaType = metaType;
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.serviceTypes = serviceTypes;
        this.supportItemAdded = supportItemAdded;
        this.supportFieldChanged = supportFieldChanged;
        this.supportInitialized = supportInitialized;
    }

    public String getMetaType() {
        return metaType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getServiceTypes() {
        return serviceTypes;
    }

    public boolean isSupportItemAdded() {
        return supportItemAdded;
    }

    public boolean isSupportFieldChanged() {
        return supportFieldChanged;
    }

    public boolean isSupportInitialized() {
        return supportInitialized;
    }
}
