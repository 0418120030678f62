/*
 * Keeps a Git user name and password as a JSON string in the distributed sessionless cache
 * "git_userInfo", keyed by session id, and parses the entry back on request.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;

public class UserCacheInfo {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("git_userInfo", new DistributeCacheHAPolicy());

    private String userName;

    private String passWord;

    public UserCacheInfo() {
    }

    public UserCacheInfo(String userName, String passWord) {
        this.userName = userName;
        this.passWord = passWord;
    }

    public void saveUserInfo(String sessionId) {
        // 60 * 60 seconds sets a default lifetime of one hour.
        saveUserInfo(sessionId, 60 * 60);
    }

    public void saveUserInfo(String sessionId, int seconds) {
        JSONObject userInfo = new JSONObject();
        userInfo.put("username", this.userName);
        userInfo.put("password", this.passWord);
        userInfo.put("sessionid", sessionId);
        String userCache = userInfo.toJSONString();
        cache.put(sessionId, userCache, seconds);
    }

    public JSONObject getUserInfo(String sessionId) {
        String userCache = (String)cache.get(sessionId);
        // Returns null when the entry is missing or blank, for example after it has expired.
        if (StringUtils.isNotBlank(userCache)) {
            return JSONObject.parseObject(userCache);
        }
        return null;
    }
}
