package com.lordalio.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper

import apiserver.ApiServer
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.SplashActivity
import com.lordalio.network.ui.default_backup_domain
import com.lordalio.network.ui.default_random_domain
import com.lordalio.network.ui.isRunningMain
import com.lordalio.network.ui.lastCheckToken
import com.lordalio.network.ui.lastGetUpdate
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the stand-in API server, points the app's domains at it, and drives the app's screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    val app: AngApplication get() = RuntimeEnvironment.getApplication() as AngApplication
    val base: String get() = "http://127.0.0.1:" + server.port

    @Before
    fun startServer() {
        server = ApiServer(0, Paths.get("stubs/apiserver/content.tsv")).start()
        default_random_domain = arrayOf(base)
        default_backup_domain = arrayOf(base)
        lastCheckToken = 0
        lastGetUpdate = 0
        lastReloadAd = 0
        isRunningMain = false
        isNeedShowNotice = true
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun kv(key: String): String = CommUrlApi.getLocalKV(app, key)

    /** Runs the main looper until the condition holds, within a bounded time. */
    fun await(what: String, condition: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Opens the activity that the last startActivity asked for, as the system would. */
    fun <T : Activity> follow(from: Context, cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        if (intent.component?.className != cls.name) throw AssertionError("started " + intent.component + ", not " + cls.name)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The app from its launcher intent: SplashActivity, then the main screen it opens. */
    fun launch(): com.lordalio.network.ui.MainActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        return follow(splash, com.lordalio.network.ui.MainActivity::class.java)
    }

    /** The device info of the first start, fetched by the main screen. */
    fun launchWithInfo(): com.lordalio.network.ui.MainActivity {
        val main = launch()
        await("device info") { kv("api_lines") != "" }
        return main
    }

    fun latestDialogText(): String {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        return dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
    }

    fun clickDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
