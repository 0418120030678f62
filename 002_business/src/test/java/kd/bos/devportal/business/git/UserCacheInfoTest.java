/*
 * Saves a username and password under session-1, then reads them back through a fresh instance as
 * JSON with username, password and sessionid fields; a session id that saved nothing gets null.
 */
package kd.bos.devportal.business.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class UserCacheInfoTest {
    @Test
    void savedLoginComesBackForItsSessionOnly() {
        new UserCacheInfo("alice", "secret").saveUserInfo("session-1");
        JSONObject info = new UserCacheInfo().getUserInfo("session-1");
        assertEquals("alice", info.getString("username"));
        assertEquals("secret", info.getString("password"));
        assertEquals("session-1", info.getString("sessionid"));
        assertNull(new UserCacheInfo().getUserInfo("session-2"));
    }
}
