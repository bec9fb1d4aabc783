/*
 * Checks what a stopped and restarted MainActivity does when it comes back. It refreshes the
 * device info and opens LoadingActivity with the cached ad, but a second return right after does
 * not, and a VIP user gets no ad. Both tests wait for the ad file in the cache directory before
 * leaving the screen.
 */
package com.lordalio.network

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.LoadingActivity
import com.lordalio.network.ui.lastCheckToken
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackToAppTest : AppTest() {
    @Test
    fun returningRefreshesInfoAndShowsTheCachedAdOncePerInterval() {
        val main = launch()
        await("ad cached") { File(app.cacheDir, "honeybee/ads_1").exists() }
        // A request from another device id that carries this device's code counts as one share,
        // which is why share_num reaches 1 after the refresh.
        URL("$base/api/info?deviceid=friend&recomm_code=" + kv("code")).readBytes()
        // Zeroing lastCheckToken makes the 300-second refresh gate open on the next return.
        lastCheckToken = 0
        main.pause().stop()
        main.restart().resume()
        await("info refreshed") { kv("share_num") == "1" }
        val loading = open(LoadingActivity::class.java)
        val image = loading.get().findViewById<ImageView>(R.id.loadingImg)!!.drawable as BitmapDrawable
        assertEquals(90, image.bitmap.width)
        assertTrue(lastReloadAd > 0)
        loading.pause().stop().destroy()

        // A second return right after the ad was shown starts no activity, because lastReloadAd
        // has just been set.
        main.pause().stop()
        main.restart().resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun vipUserSeesNoAd() {
        val main = launch()
        await("ad cached") { File(app.cacheDir, "honeybee/ads_1").exists() }
        // All three keys are needed, since isVip requires a token, a nonzero level and an end time
        // later than now.
        CommUrlApi.setLocalKV(app, "user_token", "token")
        CommUrlApi.setLocalKV(app, "user_level", "1")
        CommUrlApi.setLocalKV(app, "user_endtime", "4102444800")
        main.pause().stop()
        main.restart().resume()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
