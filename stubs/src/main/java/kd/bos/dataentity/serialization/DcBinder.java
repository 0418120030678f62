/* Stand-in of the platform host: tells a serializer which deploy object to make of the rows it read. */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class DcBinder {
    private final Function<List<DynamicObject>, Object> factory;

    public DcBinder(Function<List<DynamicObject>, Object> factory) {
        this.factory = factory;
    }

    Object bind(List<DynamicObject> rows) {
        return factory.apply(rows);
    }
}
