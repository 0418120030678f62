package kd.bos.devportal.business.git;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The git settings of the developer portal: rows of svnmanage with the manage type "git", one an app, business unit
 * and user.
 */
public class GitSettingDao {
    private static final String SVNMANAGE = "svnmanage";

    /** The setting of the app (and business unit, when given) for the user, or null when there is none. */
    public DynamicObject getSetting(String bizAppId, String bizUnitId, String userName) {
        QFilter filter = new QFilter("bizappid", "=", bizAppId);
        filter.and(new QFilter("gitusername", "=", userName));
        if (StringUtils.isNotBlank(bizUnitId)) {
            filter.and(new QFilter("bizunitid", "=", bizUnitId));
        }
        filter.and(new QFilter("managetype", "=", "git"));
        DynamicObject[] settings = BusinessDataServiceHelper.load(SVNMANAGE,
                "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername", new QFilter[]{filter});
        return settings.length > 0 ? settings[0] : null;
    }
}
