package com.lordalio.network

import org.junit.Test

/** The README's start: the stand-in server, then the app from its launcher, printing its screen. */
class AppStart : AppTest() {
    @Test
    fun start() {
        val main = launchWithInfo()
        println("Stand-in API server on $base; the app landed on " + main.javaClass.simpleName + ":")
        // Views with no text are skipped.
        texts(main).filter { it.isNotEmpty() }.forEach { println("  " + it) }
    }
}
