/*
 * Walks a subscription through the settings list. The add menu opens SubEditActivity, saving with
 * an empty remark shows a toast and stays open, and saving with a remark and an address finishes
 * it. The list then shows one entry, whose edit control reopens the editor with the stored remark,
 * and the delete menu empties the list.
 */
package com.lordalio.network

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lordalio.network.ui.SubEditActivity
import com.lordalio.network.ui.SubSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SubscriptionTest : AppTest() {
    @Test
    fun savedSubscriptionIsListedAndDeleted() {
        val settings = Robolectric.buildActivity(SubSettingActivity::class.java).setup()
        shadowOf(settings.get()).clickMenuItem(R.id.add_config)
        val add = open(SubEditActivity::class.java).get()
        shadowOf(add).clickMenuItem(R.id.save_config)
        assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        val edits = views(add).filterIsInstance<EditText>()
        edits[0].setText("home")
        edits[1].setText("https://sub.example/home")
        shadowOf(add).clickMenuItem(R.id.save_config)
        assertTrue(add.isFinishing)

        // The list reloads on resume, so the settings screen is paused and resumed after each
        // change.
        settings.pause().resume()
        val list = views(settings.get()).filterIsInstance<RecyclerView>().first()
        assertEquals(1, list.adapter!!.itemCount)
        // The RecyclerView needs a measure and layout pass before it has view holders to find.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertTrue(texts(settings.get()).contains("https://sub.example/home"))
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.layout_edit).performClick()
        val edit = open(SubEditActivity::class.java).get()
        assertEquals("home", views(edit).filterIsInstance<EditText>()[0].text.toString())
        shadowOf(edit).clickMenuItem(R.id.del_config)
        settings.pause().resume()
        assertEquals(0, list.adapter!!.itemCount)
    }
}
