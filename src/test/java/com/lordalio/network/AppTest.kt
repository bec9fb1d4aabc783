package com.lordalio.network

import android.app.Activity
import android.os.AsyncTask
import android.os.Looper

import apiserver.ApiServer
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.SplashActivity
import com.lordalio.network.ui.default_backup_domain
import com.lordalio.network.ui.default_random_domain
import com.lordalio.network.ui.isRunningMain
import com.lordalio.network.ui.lastCheckToken
import com.lordalio.network.ui.lastGetUpdate
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ThreadPoolExecutor
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import com.lordalio.network.ui.LoginActivity
import com.lordalio.network.ui.MainActivity
import com.lordalio.network.ui.UserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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
        // Port 0 lets the system choose a free port, and base reads the one actually bound.
        server = ApiServer(0, Paths.get("stubs/apiserver/content.tsv")).start()
        // Every domain the app tries is the local server.
        default_random_domain = arrayOf(base)
        default_backup_domain = arrayOf(base)
        // These globals outlive activities within the test process, so each test resets them to
        // start as a fresh launch would.
        lastCheckToken = 0
        lastGetUpdate = 0
        lastReloadAd = 0
        isRunningMain = false
        isNeedShowNotice = true
    }

    @After
    fun stopServer() {
        server.stop()
        others.forEach { it.stop(0) }
    }

    private val others = ArrayList<HttpServer>()

    /** A second local server that answers every request with body: replies the stand-in never gives. */
    fun serve(body: String): String {
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Length 0 sends the body chunked, so a body of any length fits.
        other.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        other.start()
        others.add(other)
        return "http://127.0.0.1:" + other.address.port + "/"
    }

    /** A list that records each thread that changes it; list views read it on the main thread. */
    class RecordingList<T>(items: Collection<T>) : ArrayList<T>(items) {
        val writers: MutableSet<Thread> = CopyOnWriteArraySet()
        override fun add(element: T): Boolean { writers.add(Thread.currentThread()); return super.add(element) }
        override fun addAll(elements: Collection<T>): Boolean { writers.add(Thread.currentThread()); return super.addAll(elements) }
        override fun clear() { writers.add(Thread.currentThread()); super.clear() }
    }

    /** Returns from the screen's request 10087; its reload must change the shown list on the main thread alone. */
    fun assertReloadOnMainThread(activity: Activity, list: RecordingList<*>) {
        // The screen's login request must be the next activity it started for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10087, request.requestCode)
        // Cancelled on purpose, since the screen reloads whatever the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        await("reload") { list.writers.isNotEmpty() }
        // The test runs on the main looper's thread, so every change must have come from it alone.
        assertEquals(setOf(Thread.currentThread()), list.writers)
    }

    fun kv(key: String): String = CommUrlApi.getLocalKV(app, key)

    /** Runs the main looper until the condition holds, within a bounded time. */
    fun await(what: String, condition: () -> Boolean) {
        // At most 3000 rounds of 20 ms, about a minute plus the looper's own work.
        for (i in 0 until 3000) {
            // Runs posted main-thread work such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Opens the activity that the last startActivity asked for, as the system would. */
    fun <T : Activity> open(cls: Class<T>): ActivityController<T> {
        // Taking the next started intent consumes it, so each call opens a different request.
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun <T : Activity> follow(cls: Class<T>): T = open(cls).get()

    /** The app from its launcher intent: SplashActivity, stopped once it has opened the main screen. */
    fun launch(): ActivityController<MainActivity> {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        await("start-up requests") { splash.get().isFinishing }
        val main = open(MainActivity::class.java)
        // Torn down so the finished splash does not linger beside the main screen.
        splash.pause().stop().destroy()
        return main
    }

    /** The main screen once its own refresh of the device info is done too. */
    fun launchWithInfo(): MainActivity {
        val main = launch().get()
        // api_lines is filled in once the device info request has been answered.
        await("device info") { kv("api_lines") != "" }
        awaitTasks()
        return main
    }

    /** Runs the main looper until no AsyncTask is running. */
    fun awaitTasks() = await("background tasks") { (AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor).activeCount == 0 }

    /** Registers an account through the user centre's login screen, as a user would. */
    fun register(main: MainActivity, account: String = "tester01"): LoginActivity {
        click(main, "设置中心")
        return register(follow(UserActivity::class.java), account)
    }

    fun register(user: UserActivity, account: String): LoginActivity {
        click(user, "注册登录")
        val login = follow(LoginActivity::class.java)
        val edits = views(login).filterIsInstance<EditText>()
        // The first two EditTexts in view order are the account and the password.
        edits[0].setText(account)
        edits[1].setText("secret01")
        click(login, "注册并登录")
        // The login screen finishes once registration succeeds.
        await("registered") { login.isFinishing }
        return login
    }

    fun views(activity: Activity): List<View> {
        val all = ArrayList<View>()
        fun walk(v: View) {
            all.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Depth-first, parents before children, from the decor view. Dialogs live in their own
        // windows and are not included.
        walk(activity.window.decorView)
        return all
    }

    fun texts(activity: Activity): List<String> = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(activity: Activity, text: String) {
        // Exact match on the first such view. Throws if no view shows that text.
        views(activity).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the row of a list as a user would. */
    fun clickRow(list: AbsListView, position: Int) {
        // A fresh row view from the adapter, then the list's item click listener as a tap would
        // trigger it.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestDialogText(): String {
        // The latest dialog must be an appcompat AlertDialog, or this cast throws.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    fun clickDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
