/*
 * Checks the start-up path. The application records the current version code and marks a first
 * run, and SplashActivity fetches info, update and node before opening MainActivity. A second
 * splash while the main screen runs goes straight to it without refetching, and firstRun holds
 * only when the stored version differs.
 */
package com.lordalio.network

import androidx.preference.PreferenceManager
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.MainActivity
import com.lordalio.network.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun launcherRecordsStartAndOpensMainScreen() {
        assertTrue(app.firstRun)
        // After the first onCreate, the stored last version equals this build's version code.
        assertEquals(4373110, PreferenceManager.getDefaultSharedPreferences(app).getInt(AngApplication.PREF_LAST_VERSION, 0))
        val main = launch().get()
        val installed = kv("SUB_INSTALL_TIME")
        // SUB_INSTALL_TIME is stored as a year-month-day string.
        assertTrue(installed.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        // The splash screen fetched the info, the update and the node before it opened the main screen.
        assertEquals(listOf("1", "1", "1"), listOf(kv("init_info"), kv("init_update"), kv("init_node")))
        assertTrue(kv("code") != "")
        assertTrue(kv("node").contains("\"address\""))

        // A second launch while the main screen runs goes straight to it and keeps the first date.
        CommUrlApi.setLocalKV(app, "SUB_INSTALL_TIME", "2020-01-01")
        // init_node and the date are preset so the asserts below can show that the second splash
        // rewrote neither.
        CommUrlApi.setLocalKV(app, "init_node", "1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        follow(MainActivity::class.java)
        assertEquals("1", kv("init_node"))
        assertEquals("2020-01-01", kv("SUB_INSTALL_TIME"))
        // The splash screen consumes Back, and the main screen stays open.
        assertTrue(splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(0, 4)))
        assertFalse(main.isFinishing)
    }

    @Test
    fun onlyTheFirstRunAfterAVersionChangeIsFirst() {
        app.onCreate()
        assertFalse(app.firstRun)
        // A stored version one higher than the build's makes the next onCreate count as a first
        // run again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(AngApplication.PREF_LAST_VERSION, 4373111).commit()
        app.onCreate()
        assertTrue(app.firstRun)
    }
}
