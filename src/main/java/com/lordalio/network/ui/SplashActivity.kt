/*
 * Shows a full-screen splash image, records the first-run date and resets three startup flags to
 * "0". It then runs three AsyncTasks in a fixed chain: InfoTask, then StartUpTask, then NodeTask,
 * and finally initComplete, which opens MainActivity. Each task's onPostExecute starts the next
 * task with the same SplashActivity as its Context. A task sets its flag to "1" only when its
 * background call returns a non-empty string. When the top-level isRunningMain flag is true, the
 * chain is skipped and MainActivity opens at once.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.lordalio.network.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Process-wide flag read by onCreate to choose between running the startup chain and going
 * straight to MainActivity; nothing in this file sets it.
 */
var isRunningMain = false
class SplashActivity : BaseActivity() {
    /**
     * Reads from the same "com.lordalio.network" preferences file as the other helpers; the
     * missing-key default makes this "" on first run, which onCreate tests for.
     */
    fun getInstallTime(context: Context): String {
        val sharedPref = context.getSharedPreferences("com.lordalio.network",
            Context.MODE_PRIVATE
        )
        val value = sharedPref.getString("SUB_INSTALL_TIME", "")
        return "$value"
    }

    /**
     * commit() writes synchronously before returning, so a following getInstallTime already sees
     * the value.
     */
    fun setInstallTime(context: Context, install_time: String){
        val sharedPref = context.getSharedPreferences("com.lordalio.network",
            Context.MODE_PRIVATE
        )
        with (sharedPref.edit()) {
            putString("SUB_INSTALL_TIME", install_time)
            commit()
        }
    }

    /**
     * Both branches produce yyyy-MM-dd; the pre-N branch builds it by hand.
     */
    fun getToday(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val currentTime = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            return formatter.format(currentTime)
        }
        val today = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence +1, so a month index of 2 becomes 3.
        val month = today.get(Calendar.MONTH)+1
        val day = today.get(Calendar.DATE)
        var monthText = month.toString()
        var dayText = day.toString()
        // Pads single digits so month 3 and day 7 become "03" and "07", matching the formatter
        // branch.
        if (month < 10){
            monthText = "0$monthText"
        }
        if (day < 10){
            dayText = "0$dayText"
        }
        return "${today.get(Calendar.YEAR)}-${monthText}-$dayText"
    }

    /**
     * Generic form of getInstallTime for any key; a missing key yields "".
     */
    fun getLocalKV(context: Context, key: String): String{
        val sharedPref = context.getSharedPreferences("com.lordalio.network",
            Context.MODE_PRIVATE
        )
        val value = sharedPref.getString(key, "")
        return "$value"
    }

    fun setLocalKV(context: Context, key: String, value: String){
        val sharedPref = context.getSharedPreferences("com.lordalio.network",
            Context.MODE_PRIVATE
        )
        with (sharedPref.edit()) {
            putString(key, value)
            commit()
        }
    }

    /**
     * finish() removes the splash so going back from MainActivity does not return to it.
     */
    fun initComplete() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The Context passed to execute must be the SplashActivity, because later tasks in the chain
     * cast it to that type.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: Context?): String {
            context = params[0]!!

            var result: String
            // A stored user_token selects the user-info request; otherwise the general info
            // request runs. An empty result counts as failure and skips the update call.
            if (CommUrlApi.getLocalKV(context, "user_token") != "") {
                result = CommUrlApi.getUserInfo(context)
                if (result != "") {
                    CommUrlApi.updateUserInfo(context, result)
                }
            } else {
                result = CommUrlApi.getInfo(context)
                if (result != "") {
                    CommUrlApi.updateInfo(context, result)
                }
            }
            return result
        }
        /**
         * Runs on the main thread; the chain continues even when the fetch failed, leaving
         * init_info at "0".
         */
        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.setLocalKV(context, "init_info", "1")
            }
            StartUpTask().execute(context)
        }
    }

    class StartUpTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: SplashActivity

        override fun onPreExecute() {}

        fun getUpdate(context: Context): String{
            return CommUrlApi.getUpdate(context)
        }

        override fun doInBackground(vararg params: Context?): String {
            context = params[0]!!
            // Throws ClassCastException if any Context other than a SplashActivity is passed.
            _this = context as SplashActivity
            return getUpdate(context)
        }

        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.setLocalKV(context, "init_update", "1")
            }
            // Passes the activity on so NodeTask can call initComplete on it.
            NodeTask().execute(_this)
        }
    }

    class NodeTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: SplashActivity
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: Context?): String {
            context = params[0]!!
            _this = context as SplashActivity
            return CommUrlApi.getNode(context)
        }
        /**
         * The non-empty result is handed to switchNode before the flag is set. initComplete is
         * called on both paths, so the splash ends even if every step returned "".
         */
        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.switchNode(context, result)
                CommUrlApi.setLocalKV(context, "init_node", "1")
            }
            _this.initComplete()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isRunningMain == false){
            // Pixels divided by density give dp, and applyDimension converts dp back to pixels.
            // For example, 1080 px at density 3.0 becomes 360 dp and then 1080 px again, so the
            // image fills the screen.
            val deviceWidth: Int = resources.displayMetrics.widthPixels
            val deviceHeight: Int = resources.displayMetrics.heightPixels
            val screenWidth: Float = deviceWidth / resources.displayMetrics.density
            val screenHeight: Float = deviceHeight / resources.displayMetrics.density
            val imageViewDemo = ImageView(this)
            imageViewDemo.setImageResource(R.drawable.splash_bg)
            var layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, this.getResources().getDisplayMetrics()).toInt()
            layoutParams.gravity = Gravity.LEFT
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, this.getResources().getDisplayMetrics()).toInt()
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenHeight, this.getResources().getDisplayMetrics()).toInt()
            addContentView(imageViewDemo, layoutParams)

            // Only an empty stored value is replaced, so the first launch's date is kept on later
            // runs.
            if(getInstallTime(this)==""){
                setInstallTime(this, getToday())
            }
            // Resets all three flags before the chain, so after it finishes, "1" marks only the
            // steps that succeeded in this launch.
            CommUrlApi.setLocalKV(this,"init_info","0")
            CommUrlApi.setLocalKV(this,"init_update","0")
            CommUrlApi.setLocalKV(this,"init_node","0")
            Log.e("TAG", "isRunningMain false")
            // The task chain ends in initComplete, whose finish() keeps the splash out of the back
            // stack.
            InfoTask().execute(this)
        }else{
            // Skips the splash image and the whole task chain.
            Log.e("TAG", "isRunningMain true")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // Consumes the back key; every other key is reported as unhandled.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
