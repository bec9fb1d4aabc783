/*
 * Follows the settings screen through a login. Before login it shows a free expiry and the
 * register entry, and after login it shows the nick and logout. The expiry line then changes with
 * the unlimited and VIP keys, each of the five rows opens its target, and logout clears the token.
 */
package com.lordalio.network

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.FaqActivity
import com.lordalio.network.ui.FreeActivity
import com.lordalio.network.ui.UserActivity
import com.lordalio.network.ui.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UserTest : AppTest() {
    /**
     * Finds a TextView by its exact text and fails when none has it.
     */
    private fun visible(user: UserActivity, text: String) =
        views(user).filterIsInstance<android.widget.TextView>().first { it.text.toString() == text }.visibility == View.VISIBLE

    /**
     * The expiry line is the text that contains either the due marker or the permanent marker.
     */
    private fun expiry(user: UserActivity) = texts(user).first { it.contains("到期") || it.contains("永久") }

    @Test
    fun loginStateExpiryLinksAndLogout() {
        val main = launchWithInfo()
        click(main, "设置中心")
        val user = follow(UserActivity::class.java)
        await("info") { !user.isFinishing && expiry(user).startsWith("免费到期: 20") }
        assertTrue(visible(user, "注册登录"))
        assertTrue(!visible(user, "退出登录"))

        val login = register(user, "member01")
        // Sending the login result back to the user screen makes it reload the user info.
        shadowOf(user).receiveResult(login.intent, 0, null)
        await("user info") { visible(user, "退出登录") }
        assertTrue(visible(user, "member01"))
        // The expiry line shows unlimited over free, and VIP over unlimited, as each key set here
        // changes it. The VIP date is formatted in the default time zone.
        CommUrlApi.setLocalKV(app, "unlimit", "1")
        user.updateTime()
        assertEquals("已兑换永久免费", expiry(user))
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", "4102444800")
        user.updateTime()
        assertEquals("VIP到期: " + java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(java.util.Date(4102444800000L)), expiry(user))

        val list = views(user).filterIsInstance<ListView>().first()
        assertEquals(5, list.adapter.count)
        for ((row, cls) in listOf(0 to FreeActivity::class.java, 1 to VipActivity::class.java, 2 to FaqActivity::class.java)) {
            clickRow(list, row)
            assertEquals(cls.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        // After the FAQ row is opened, api_faq holds the FAQ address.
        assertEquals("$base/api/faq", kv("api_faq"))
        clickRow(list, 3)
        assertEquals("$base/help", shadowOf(app).nextStartedActivity.dataString)
        clickRow(list, 4)
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("$base/", outside.dataString)

        click(user, "退出登录")
        await("logged out") { visible(user, "注册登录") }
        assertEquals("", kv("user_token"))
    }
}
