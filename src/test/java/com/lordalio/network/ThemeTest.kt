/*
 * Verifies that LoginActivity follows the system night mode: isLightTheme resolves nonzero by day
 * and zero under the night qualifier.
 */
package com.lordalio.network

import android.app.Activity
import android.util.TypedValue
import com.lordalio.network.ui.LoginActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

class ThemeTest : AppTest() {
    private fun isLight(activity: Activity): Boolean {
        val value = TypedValue()
        // Passing true resolves references, so data holds the final boolean value.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
        return value.data != 0
    }

    @Test
    fun dayGivesTheLightTheme() {
        assertTrue(isLight(Robolectric.buildActivity(LoginActivity::class.java).setup().get()))
    }

    @Test
    @Config(qualifiers = "night")
    fun nightGivesTheDarkTheme() {
        assertFalse(isLight(Robolectric.buildActivity(LoginActivity::class.java).setup().get()))
    }
}
