/*
 * Covers trading honey for free time on FreeActivity. One invite gives ten jars, exactly the price
 * of the first offer, which adds 86400 seconds to free_endtime. A second try is refused and leaves
 * the time unchanged, and a logged-out user is asked to log in instead.
 */
package com.lordalio.network

import android.widget.GridView
import com.lordalio.network.ui.FreeActivity
import com.lordalio.network.ui.UserActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FreeTest : AppTest() {
    @Test
    fun honeyBuysFreeTimeAndNotMore() {
        val main = launchWithInfo()
        // The invite must come before the exchange, since it is what gives this device its honey.
        URL("$base/api/info?deviceid=friend&recomm_code=" + kv("code")).readBytes()
        register(main, "honey001")
        val before = kv("free_endtime").toLong()
        click(main, "设置中心")
        val user = follow(UserActivity::class.java)
        clickRow(views(user).filterIsInstance<android.widget.ListView>().first(), 0)
        val free = follow(FreeActivity::class.java)
        val grid = views(free).filterIsInstance<GridView>().first()
        await("offers") { grid.adapter != null }
        assertEquals(3, grid.adapter.count)

        clickRow(grid, 0)
        click(free, "立即兑换")
        // 86400 seconds is one day added to the stored free end time.
        await("exchanged") { kv("free_endtime").toLong() == before + 86400 }
        assertEquals("兑换成功", latestDialogText())

        click(free, "立即兑换")
        await("refused") { latestDialogText() == "蜂蜜不足，兑换需要10罐蜂蜜" }
        assertEquals(before + 86400, kv("free_endtime").toLong())
    }

    @Test
    fun loggedOutUserIsAskedToLogIn() {
        launchWithInfo()
        // The screen is built directly with no registration, so no token is stored.
        val free = org.robolectric.Robolectric.buildActivity(FreeActivity::class.java).setup().get()
        val grid = views(free).filterIsInstance<GridView>().first()
        await("offers") { grid.adapter != null }
        click(free, "立即兑换")
        assertTrue(latestDialogText() == "需要登录后才能兑换")
    }
}
