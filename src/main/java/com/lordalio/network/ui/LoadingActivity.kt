package com.lordalio.network.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.lordalio.network.R
import com.lordalio.network.lastReloadAd
import java.io.File
import org.json.JSONArray

/**
 * Shows the first cached ad of ads_loops full screen when the user returns to the app, records
 * the time in lastReloadAd, and closes after a short time.
 */
class LoadingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_loading)
        // Seconds since the epoch.
        lastReloadAd = (System.currentTimeMillis() / 1000).toInt()
        // ads_loops must hold a JSON array here.
        val loopArr = JSONArray(CommUrlApi.getLocalKV(this, "ads_loops"))
        for (i in 0 until loopArr.length()) {
            // The first ad in list order with a cached file at cacheDir/honeybee/ads_<id> is
            // shown.
            val file = File(cacheDir.toString() + File.separator + "honeybee" + File.separator + "ads_" + loopArr.getJSONObject(i).get("id"))
            if (file.exists()) {
                findViewById<ImageView>(R.id.loadingImg).setImageBitmap(BitmapFactory.decodeFile(file.path))
                break
            }
        }
        // Closes after 3 s whether or not an image was found.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 3000)
    }
}
