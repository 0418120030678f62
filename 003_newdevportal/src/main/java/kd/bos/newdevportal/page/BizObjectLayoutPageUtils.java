package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Layouts of a business object: the forms designed as extensions of it.
 */
public class BizObjectLayoutPageUtils {

    /**
     * The business object's id followed by the ids of the forms that extend it (t_meta_formdesign.fparentid).
     */
    public static List<String> getExtFormIds(String entityId) {
        List<String> ids = new ArrayList<>(10);
        ids.add(entityId);
        SqlParameter[] params = new SqlParameter[] { new SqlParameter(":fparentid", java.sql.Types.VARCHAR, entityId) };
        return DB.query(DBRoute.meta, "select fid from t_meta_formdesign where fparentid = ?", params, rs -> {
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
