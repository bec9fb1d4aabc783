/*
 * Drives the FAQ list reached from the third row of the settings screen. A tap on a question
 * inserts its answer row just below it and a second tap removes it again, while a reply whose data
 * is not a list leaves the list empty.
 */
package com.lordalio.network

import android.widget.ListView
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.FaqActivity
import com.lordalio.network.ui.FaqItem
import com.lordalio.network.ui.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class FaqTest : AppTest() {
    @Test
    fun questionOpensAndClosesItsAnswer() {
        val main = launchWithInfo()
        click(main, "设置中心")
        val user = follow(UserActivity::class.java)
        clickRow(views(user).filterIsInstance<ListView>().first(), 2)
        val faq = follow(FaqActivity::class.java)
        val list = views(faq).filterIsInstance<ListView>().first()
        await("questions") { list.adapter != null }
        // Two questions are shown. The tap raises the count from 2 to 3 with the answer at index
        // 1, and the next tap brings it back to 2.
        assertEquals(2, list.adapter.count)
        clickRow(list, 0)
        assertEquals(3, list.adapter.count)
        val answer = list.adapter.getItem(1) as FaqItem
        assertEquals(0, answer.region)
        assertEquals("在首页点击当前线路，选择延迟最低的节点即可。", answer.a)
        clickRow(list, 0)
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun dataThatIsNotAListShowsNoQuestions() {
        val main = launchWithInfo()
        click(main, "设置中心")
        val user = follow(UserActivity::class.java)
        // Waits for background work so that user_links is stored before it is edited.
        awaitTasks()
        // The stored links are JSON with escaped slashes, so they are unescaped before the FAQ
        // address is replaced by a served reply whose data is null.
        val links = kv("user_links").replace("\\/", "/").replace("$base/api/faq", serve("{\"data\":null}"))
        CommUrlApi.setLocalKV(app, "user_links", links)
        clickRow(views(user).filterIsInstance<ListView>().first(), 2)
        val list = views(follow(FaqActivity::class.java)).filterIsInstance<ListView>().first()
        await("questions") { list.adapter != null }
        assertEquals(0, list.adapter.count)
    }
}
