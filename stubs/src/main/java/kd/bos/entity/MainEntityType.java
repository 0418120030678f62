/*
 * Stand-in of the platform host: the type of a main entity, whose rows the entity store keeps under its name (or,
 * with a table name, a table of the host database, a column "f" + property a property).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String tableName;

    public MainEntityType(String name, String... propertyNames) {
        super(name, propertyNames);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
