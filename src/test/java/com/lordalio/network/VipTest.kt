/*
 * Checks the VIP plans screen and the purchase flow. It shows three plans with the middle one
 * preselected, a login prompt when logged out, a notice for the closed quarterly plan, and an
 * order that stores googlenotify before the store query fails. Google Play purchases are refused
 * by notify until the server records the token as paid, after which the user becomes VIP and one
 * paid order appears. Empty or wrong replies leave both lists empty.
 */
package com.lordalio.network

import android.widget.GridView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.TicketActivity
import com.lordalio.network.ui.VipActivity
import com.lordalio.network.ui.VipAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class VipTest : AppTest() {
    private fun openVip(main: com.lordalio.network.ui.MainActivity): Pair<VipActivity, GridView> {
        click(main, "VIP套餐")
        val vip = follow(VipActivity::class.java)
        val grid = views(vip).filterIsInstance<GridView>().first()
        await("plans") { grid.adapter != null }
        return vip to grid
    }

    /**
     * Builds a Purchase from the billing library's JSON form and delivers it as an OK update.
     */
    private fun purchase(vip: VipActivity, token: String) {
        val json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.lordalio.network\",\"productId\":\"vip_year\"," +
            "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"$token\",\"acknowledged\":false}"
        vip.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase(json, "signature")))
    }

    @Test
    fun plansLoginOrderAndPurchase() {
        val main = launchWithInfo()
        val (vip, grid) = openVip(main)
        assertEquals(3, grid.adapter.count)
        assertEquals(1, (grid.adapter as VipAdapter).defaultIndex)
        clickRow(grid, 1)
        assertEquals("需要登录后才能购买", latestDialogText())
        clickDialog(android.app.Dialog.BUTTON_POSITIVE)
        val plans = RecordingList((0 until grid.adapter.count).map { grid.adapter.getItem(it) })
        // itemList is private, so reflection swaps in the recording list before the reload after
        // the dialog is checked.
        VipActivity::class.java.getDeclaredField("itemList").apply { isAccessible = true }.set(vip, plans)
        assertReloadOnMainThread(vip, plans)

        register(main, "buyer001")
        val (vip2, grid2) = openVip(main)
        clickRow(grid2, 2)
        assertEquals("季度套餐暂未开放", latestDialogText())
        clickDialog(android.app.Dialog.BUTTON_POSITIVE)
        // Sleeping and idling the main looper give any order request time to run, so an empty
        // googlenotify shows that the closed plan placed no order.
        Thread.sleep(300)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("", kv("googlenotify"))
        clickRow(grid2, 1)
        // Row 1 places an order and stores its notify address, then the store query fails with a
        // toast.
        await("order and store") { ShadowToast.getTextOfLatestToast() == "查询商品信息失败，请稍后重试" }
        assertTrue(kv("googlenotify").startsWith("$base/api/notify?orderno="))
        assertFalse(CommUrlApi.isVip(app))

        // A token the server has not recorded as paid gets a refusal from notify.
        purchase(vip2, "unpaid-token")
        await("notify refused") { latestDialogText() == "支付未完成" }
        server.recordPaid("paid-token")
        // A fresh VIP screen receives the paid purchase, after which the user info shows level 1
        // and InfoTask stores it so isVip turns true.
        purchase(openVip(main).first, "paid-token")
        await("notify accepted") { CommUrlApi.getUserInfo(app).contains("\"level\":\"1\"") }
        CommUrlApi.InfoTask().execute(app)
        await("VIP") { CommUrlApi.isVip(app) }

        click(main, "我的订单")
        val tickets = follow(TicketActivity::class.java)
        val list = views(tickets).filterIsInstance<android.widget.ListView>().first()
        await("orders") { list.adapter != null && list.adapter.count == 1 }
        val row = texts(tickets)
        // The single order row shows an amount of 198 with the paid status, and the annual plan
        // name.
        assertTrue(row.any { it.startsWith("金额: 198") && it.endsWith("已支付") })
        assertTrue(row.contains("年度VIP"))
    }

    @Test
    fun emptyOrWrongRepliesShowEmptyLists() {
        val main = launchWithInfo()
        // An empty answer, as when the server can't be reached.
        CommUrlApi.setLocalKV(app, "api_vips", serve(""))
        assertEquals(0, openVip(main).second.adapter.count)
        // Data that is an object, not a list, gives no orders.
        CommUrlApi.setLocalKV(app, "api_tickets", serve("{\"data\":{}}"))
        click(main, "我的订单")
        val list = views(follow(TicketActivity::class.java)).filterIsInstance<android.widget.ListView>().first()
        await("orders") { list.adapter != null }
        assertEquals(0, list.adapter.count)
    }
}
