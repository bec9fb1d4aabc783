/*
 * Checks the line list, grouped as an open group followed by a closed VIP group. A logged-out tap
 * on a line asks for login, a VIP line asks a non-VIP user to upgrade, and a free line switches
 * the node, stores its area and closes the screen. A reply whose groups are not a list shows
 * nothing.
 */
package com.lordalio.network

import android.app.Dialog
import android.widget.ListView
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.LineActivity
import com.lordalio.network.ui.LineItem
import com.lordalio.network.ui.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LineTest : AppTest() {
    /**
     * Opens LineActivity from the main screen's line entry and waits until its adapter is set.
     */
    private fun openLines(main: com.lordalio.network.ui.MainActivity): Pair<LineActivity, ListView> {
        click(main, "当前线路: 自动选择")
        val lines = follow(LineActivity::class.java)
        val list = views(lines).filterIsInstance<ListView>().first()
        await("lines") { list.adapter != null }
        return lines to list
    }

    @Test
    fun groupsLoginVipAndSwitch() {
        val controller = launch()
        val main = controller.get()
        await("device info") { kv("api_lines") != "" }
        val (firstLines, loggedOut) = openLines(main)
        // The open group with its two lines, then the closed VIP group alone.
        assertEquals(listOf(0, 101, 102, 2), (0 until loggedOut.adapter.count).map { (loggedOut.adapter.getItem(it) as LineItem).id.let { id -> if (id == 1) 0 else id } })
        // Row 1 is the first line of the open group, and a logged-out tap raises the login dialog
        // instead of switching.
        clickRow(loggedOut, 1)
        assertEquals("立即登录", (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).text)
        clickDialog(Dialog.BUTTON_POSITIVE)
        // A recording copy of the rows lets the test check that the reload after the dialog runs
        // on the main thread.
        val shown = RecordingList((0 until loggedOut.adapter.count).map { loggedOut.adapter.getItem(it) as LineItem })
        firstLines.lineAdapter.setList(shown)
        assertReloadOnMainThread(firstLines, shown)
        assertEquals(4, loggedOut.adapter.count)

        register(main, "liner001")
        val (lines, list) = openLines(main)
        // Once logged in, row 3 is the VIP group header. One tap expands it by two lines to 6
        // rows, the next collapses it to 4, and a third reopens it so that row 4 is a VIP line.
        clickRow(list, 3)
        assertEquals(6, list.adapter.count)
        clickRow(list, 3)
        assertEquals(4, list.adapter.count)
        clickRow(list, 3)
        clickRow(list, 4)
        assertEquals("VIP专线，开通VIP后可用", latestDialogText())
        clickDialog(Dialog.BUTTON_POSITIVE)
        assertEquals(VipActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Row 2 is the free line with id 102. Choosing it stores the area id, the area name and
        // init_node, then finishes the screen.
        clickRow(list, 2)
        await("switched") { lines.isFinishing }
        assertEquals("102", kv("area_id"))
        assertEquals("免费线路", kv("area_name"))
        assertEquals("2", kv("init_node"))
        assertTrue(kv("node").contains("sg1.node.example"))
        // Pausing and resuming the main screen makes it show the new line name.
        controller.pause().resume()
        assertTrue(texts(main).contains("当前线路: 免费线路"))
    }

    @Test
    fun groupsThatAreNotAListShowNoLines() {
        val main = launchWithInfo()
        CommUrlApi.setLocalKV(app, "api_lines", serve("{\"res\":null}"))
        assertEquals(0, openLines(main).second.adapter.count)
    }
}
