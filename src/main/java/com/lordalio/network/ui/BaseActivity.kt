/*
 * Base for the app's activities that applies the stored dark-mode theme and the stored locale
 * before each screen is built, and hides the support action bar. attachBaseContext runs before
 * onCreate, so the locale wrapper is in place when themes and resources load.
 */
package com.lordalio.network.ui

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.lordalio.network.R
import com.lordalio.network.util.MyContextWrapper
import com.lordalio.network.util.Utils

abstract class BaseActivity : AppCompatActivity() {
    /**
     * The toolbar's home/up button is routed to the back action; other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkDarkMode()
        supportActionBar?.hide()
    }

    private fun checkDarkMode() {
        if (Utils.getDarkModeStatus(this)) {
            // Compares the runtime simple class name, so renaming that subclass changes which
            // theme variant it gets.
            if (this.javaClass.simpleName == "MainActivity") {
                setTheme(R.style.AppThemeDark_NoActionBar)
            } else {
                setTheme(R.style.AppThemeDark)
            }
        } else {
            if (this.javaClass.simpleName == "MainActivity") {
                setTheme(R.style.AppThemeLight_NoActionBar)
            } else {
                setTheme(R.style.AppThemeLight)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val lang = Utils.getLocale(newBase)
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang))
        } else {
            super.attachBaseContext(null)
        }
    }
}
