/* Stand-in of the platform host: the entity type of an ORM bean class, stored under the class's simple name. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> beanType) {
        return new IDataEntityType(beanType.getSimpleName(), beanType);
    }
}
