/*
 * Tests LoginActivity's two buttons, register-and-login and login, through a helper that builds
 * the screen, fills both fields and taps a button by its text. Local checks reject empty or
 * wrongly sized fields before any request is made. Server refusals and an unusable reply each
 * appear as a dialog, and the forgot-password link opens a stored address.
 */
package com.lordalio.network

import android.content.Intent
import android.widget.EditText
import com.lordalio.network.ui.LoginActivity
import com.lordalio.network.ui.default_random_domain
import com.lordalio.network.ui.default_backup_domain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /**
     * The first EditText is the account and the second the password, and the activity is returned
     * so callers can check whether it finished.
     */
    private fun login(account: String, passwd: String, button: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val edits = views(login).filterIsInstance<EditText>()
        edits[0].setText(account)
        edits[1].setText(passwd)
        click(login, button)
        return login
    }

    @Test
    fun registerThenLogin() {
        val main = launchWithInfo()
        register(main, "newuser01")
        assertEquals("注册成功", latestDialogText())
        assertEquals("newuser01", kv("user_nick"))
        assertTrue(kv("user_token").isNotEmpty())

        // The login button's label contains spaces, so the text must match it exactly.
        val login = login("newuser01", "secret01", "登     录")
        await("login") { login.isFinishing }
        assertEquals("登录成功", latestDialogText())
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A fresh login screen prefills the account that last logged in.
        assertEquals("newuser01", views(again).filterIsInstance<EditText>()[0].text.toString())
    }

    @Test
    fun invalidInputIsRefusedWithoutARequest() {
        // Both fields must be 6 to 30 characters long. "short" has 5 characters, 31 a's are one
        // too many, and a 5-digit password fails the same rule.
        for ((account, passwd, message) in listOf(
            Triple("", "secret01", "账号不能为空"), Triple("short", "secret01", "账号格式错误，账号须为6-30个字符"),
            Triple("a".repeat(31), "secret01", "账号格式错误，账号须为6-30个字符"), Triple("account01", "", "密码不能为空"),
            Triple("account01", "12345", "密码格式错误，密码须为6-30个字符"))) {
            val login = login(account, passwd, "注册并登录")
            assertEquals(message, latestDialogText())
            assertFalse(login.isFinishing)
        }
        // No request ran, so no token was stored.
        assertEquals("", kv("user_token"))
    }

    @Test
    fun serverRefusalsAndGarbledRepliesAreShown() {
        login("taken0001", "secret01", "注册并登录").also { await("register") { it.isFinishing } }
        val taken = login("taken0001", "secret01", "注册并登录")
        await("refusal") { latestDialogText() == "账号已存在" }
        assertFalse(taken.isFinishing)
        login("taken0001", "wrongpass", "登     录")
        await("refusal") { latestDialogText() == "账号或密码错误" }

        // With the only domain set to a path that gives no usable login reply and no backups left,
        // the login shows the busy message.
        default_random_domain = arrayOf("$base/s")
        default_backup_domain = arrayOf()
        login("taken0001", "secret01", "登     录")
        await("busy") { latestDialogText() == "服务器繁忙，请稍后再试" }
    }

    @Test
    fun forgotPasswordOpensTheStoredLink() {
        launchWithInfo()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, "忘记密码?")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("$base/forgot", intent.dataString)
    }
}
