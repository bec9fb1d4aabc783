package com.lordalio.network.util

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

object Utils {
    /** Whether the system is in night mode. */
    fun getDarkModeStatus(context: Context): Boolean {
        // Masks out the other uiMode bits. An undefined night mode counts as not night.
        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    /** The language the app is set to (pref_language), or the system's when none is saved. */
    fun getLocale(context: Context): Locale {
        val lang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "")
        // pref_language holds a language tag such as "en" or "zh-CN".
        return if (lang.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(lang)
    }
}
