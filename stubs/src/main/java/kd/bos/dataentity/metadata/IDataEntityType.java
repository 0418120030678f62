/* Stand-in of the platform host: the type of an entity: its name in the entity store and, for an ORM bean, its class. */
package kd.bos.dataentity.metadata;

public class IDataEntityType {
    private final String name;
    private final Class<?> beanType;

    public IDataEntityType(String name, Class<?> beanType) {
        this.name = name;
        this.beanType = beanType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getBeanType() {
        return beanType;
    }
}
