/*
 * Wraps a context in one whose resources use the given locale, changing a copy of its
 * configuration so the original context keeps its own.
 */
package com.lordalio.network.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object MyContextWrapper {
    /** A context whose resources use the given locale. */
    fun wrap(context: Context, locale: Locale): ContextWrapper {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return ContextWrapper(context.createConfigurationContext(configuration))
    }
}
