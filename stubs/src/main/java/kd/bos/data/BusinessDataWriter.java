/* Stand-in of the platform host: writes rows of an entity type into its table of the host database. */
package kd.bos.data;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;

public class BusinessDataWriter {
    public static void save(MainEntityType type, DynamicObject[] rows) {
        List<String> names = type.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList());
        String sql = String.format("insert into %s (f%s) values (%s)", type.getTableName(), String.join(", f", names),
                names.stream().map(n -> "?").collect(Collectors.joining(", ")));
        for (DynamicObject row : rows) {
            DB.execute(DBRoute.meta, new SqlBuilder().append(sql, names.stream().map(row::get).toArray()));
        }
    }
}
