package com.lordalio.network

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/** The README's start: the stand-in server, then the app from its launcher, printing its screen. */
class AppStart : AppTest() {
    @Test
    fun start() {
        val main = launchWithInfo()
        println("Stand-in API server on $base; the app landed on " + main.javaClass.simpleName + ":")
        printTexts(main.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
