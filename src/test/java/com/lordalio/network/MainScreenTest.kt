/*
 * Checks the main screen. Each of its five entries starts its own activity, and a stored notice
 * message is shown once and clears isNeedShowNotice. NoticeTask.getUpdate stores a fetched notice
 * and raises the flag only for an id it has not seen.
 */
package com.lordalio.network

import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.LineActivity
import com.lordalio.network.ui.MainActivity
import com.lordalio.network.ui.ShareActivity
import com.lordalio.network.ui.TicketActivity
import com.lordalio.network.ui.UserActivity
import com.lordalio.network.ui.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    @Test
    fun entriesOpenTheirScreens() {
        val main = launchWithInfo()
        assertTrue(texts(main).contains("当前线路: 自动选择"))
        // nextStartedActivity takes each started intent off the queue, so each pass checks the
        // intent from its own click.
        for ((text, cls) in listOf("当前线路: 自动选择" to LineActivity::class.java, "VIP套餐" to VipActivity::class.java,
            "好友分享" to ShareActivity::class.java, "我的订单" to TicketActivity::class.java,
            "设置中心" to UserActivity::class.java)) {
            click(main, text)
            assertEquals(cls.name, org.robolectric.Shadows.shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun pendingNoticeShowsOnce() {
        CommUrlApi.setLocalKV(app, "notice_message", "维护通知")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("维护通知", latestDialogText())
        assertFalse(isNeedShowNotice)
        // Resetting the dialog record means a later null proves that resume showed no second
        // dialog.
        ShadowDialog.reset()
        controller.pause().resume()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun noticeIsFetchedAndOnlyANewIdRaisesTheFlag() {
        CommUrlApi.setLocalKV(app, "api_notice", "$base/api/notice")
        // Clearing the flag first means the later dialog can only come from the fetched notice.
        isNeedShowNotice = false
        val main = launch()
        await("notice") { kv("notice_id") == "1" }
        assertEquals("0", kv("notice_result"))
        assertEquals("show", kv("notice_action"))
        main.pause().resume()
        assertTrue(latestDialogText().startsWith("欢迎使用"))
        assertFalse(isNeedShowNotice)

        // Fetching the same notice again, still id 1, leaves the flag down.
        AngApplication.NoticeTask().getUpdate(app, "$base/api/notice")
        assertFalse(isNeedShowNotice)

        // A notice without result or action still stores what it has.
        AngApplication.NoticeTask().getUpdate(app, serve("{\"id\":\"2\",\"message\":\"停机维护\"}"))
        assertTrue(isNeedShowNotice)
        assertEquals("停机维护", kv("notice_message"))
    }
}
