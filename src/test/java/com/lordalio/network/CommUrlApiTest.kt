/*
 * Exercises CommUrlApi's helpers directly, without the screens: domain fallback in getInfo, the
 * refresh gate on lastCheckToken, the VIP and unlimited checks over stored keys, URL building with
 * device parameters, and the handling of a refused token and a locked line. The domain arrays and
 * lastCheckToken are global, so each test sets what it relies on before calling.
 */
package com.lordalio.network

import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.default_backup_domain
import com.lordalio.network.ui.default_random_domain
import com.lordalio.network.ui.lastCheckToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommUrlApiTest : AppTest() {
    @Test
    fun failingDomainFallsBackToTheNext() {
        // The loopback address is expected to fail, so the first random domain and the first
        // backup fail and only the test server in base answers.
        default_random_domain = arrayOf("http://127.0.0.1:1")
        default_backup_domain = arrayOf("http://127.0.0.1:1", base)
        assertTrue(CommUrlApi.getInfo(app).contains("\"api_lines\""))
        // With every domain failing, getInfo returns an empty string instead of throwing.
        default_backup_domain = arrayOf("http://127.0.0.1:1")
        assertEquals("", CommUrlApi.getInfo(app))
    }

    @Test
    fun infoIsRefreshedAtMostEvery300Seconds() {
        // Worked case: a stamp 299 seconds old is inside the 300-second window, so the call leaves
        // lastCheckToken unchanged. A stamp 301 seconds old is outside it, so the call stamps the
        // current time and starts a fetch that later fills code.
        val now = (System.currentTimeMillis() / 1000).toInt()
        lastCheckToken = now - 299
        CommUrlApi.getMyInfoInterval(app)
        assertEquals(now - 299, lastCheckToken)
        lastCheckToken = now - 301
        CommUrlApi.getMyInfoInterval(app)
        assertTrue(lastCheckToken >= now)
        await("info") { kv("code") != "" }
    }

    @Test
    fun vipNeedsLoginLevelAndUnexpiredTime() {
        // Order matters here. Level and end time alone fail without user_token, and after that a
        // level of 0 and then a past end time each turn isVip off again.
        assertFalse(CommUrlApi.isVip(app))
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", "4102444800")
        assertFalse(CommUrlApi.isVip(app))
        CommUrlApi.setLocalKV(app, "user_token", "t")
        assertTrue(CommUrlApi.isVip(app))
        assertEquals(4102444800L, CommUrlApi.endtime(app))
        CommUrlApi.setLocalKV(app, "user_level", "0")
        assertFalse(CommUrlApi.isVip(app))
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", ((System.currentTimeMillis() / 1000) - 1).toString())
        assertFalse(CommUrlApi.isVip(app))
        // Once the VIP end time has passed, endtime reports the stored free_endtime instead.
        CommUrlApi.setLocalKV(app, "free_endtime", "1700000000")
        assertEquals(1700000000L, CommUrlApi.endtime(app))
        assertFalse(CommUrlApi.isUnlimit(app))
        CommUrlApi.setLocalKV(app, "unlimit", "1")
        assertTrue(CommUrlApi.isUnlimit(app))
    }

    @Test
    fun urlsCarryTheDeviceParameters() {
        CommUrlApi.setLocalKV(app, "code", "123456")
        CommUrlApi.setLocalKV(app, "recomm_code", "654321")
        CommUrlApi.setLocalKV(app, "SUB_INSTALL_TIME", "2026-12-01")
        // The expected string fixes the parameter order. The path's own query comes first, then
        // platform, ver, deviceid, code, recomm_code and f from SUB_INSTALL_TIME, and the caller's
        // suffix goes last.
        val url = CommUrlApi.build_url(app, "$base/api/order?vip=2", "&weixin=0")
        val deviceid = AngApplication.NoticeTask().getUniqueId(app)
        assertEquals("$base/api/order?vip=2&platform=android&ver=3.1.1&deviceid=$deviceid&code=123456" +
            "&recomm_code=654321&f=2026-12-01&weixin=0", url)
        CommUrlApi.setLocalKV(app, "user_token", "abc")
        // A path with no query gets a question mark before the first parameter, and a stored
        // user_token is appended last as token.
        assertTrue(CommUrlApi.build_url(app, "/api/info", "").startsWith("/api/info?platform=android&"))
        assertTrue(CommUrlApi.build_url(app, "/api/info", "").endsWith("&token=abc"))
    }

    @Test
    fun refusedTokenLogsOutAndLockedLineGivesNoNode() {
        CommUrlApi.setLocalKV(app, "user_token", "bogus")
        // The server rejects the made-up token, and updateUserInfo then clears the login.
        CommUrlApi.updateUserInfo(app, CommUrlApi.getUserInfo(app))
        assertFalse(CommUrlApi.isLogin(app))
        // Area 201 is a line the logged-out user cannot use, so getNode gives an empty string,
        // while area 101 yields a node that switchNode stores.
        CommUrlApi.setLocalKV(app, "area_id", "201")
        assertEquals("", CommUrlApi.getNode(app))
        CommUrlApi.setLocalKV(app, "area_id", "101")
        CommUrlApi.switchNode(app, CommUrlApi.getNode(app))
        assertTrue(kv("node").contains("hk1.node.example"))
    }
}
