/*
 * Tracks whether the app is in the foreground and fetches a server notice at most once every 300
 * seconds, both when an activity is created and when the app returns from the background. onCreate
 * records whether the version code changed, initializes MMKV and registers lifecycle callbacks.
 * The callbacks count started activities, call leaveApp when the count drops to zero and call
 * back2App on the next start. back2App refreshes CommUrlApi data and, for non-VIP users, opens
 * LoadingActivity when an ad reload is due and a cached ad file exists. NoticeTask runs off the
 * main thread, builds a query URL from the version, device ID and stored codes, and saves the JSON
 * reply's fields into SharedPreferences.
 */
package com.lordalio.network

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.lordalio.network.ui.CommUrlApi
import com.lordalio.network.ui.LoadingActivity
import com.tencent.mmkv.MMKV
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AngApplication: MultiDexApplication() {
    companion object {
        /**
         * Key in the default SharedPreferences that holds the version code recorded on the
         * previous launch.
         */
        const val PREF_LAST_VERSION = "pref_last_version"
    }
    /**
     * Epoch seconds of the last NoticeTask start, shared by onActivityCreated and back2App so both
     * follow one 300-second throttle; the initial 0 lets the first check pass.
     */
    private var lastLoadNotice = 0
    /**
     * Count of activities started but not yet stopped; a value of 0 after onActivityStopped means
     * no activity is visible.
     */
    private var appCount = 0
    /**
     * Set by leaveApp and cleared by back2App, so back2App runs only on the first start after the
     * count reached zero.
     */
    private var isRunInBackground = false

    override fun onCreate() {
        super.onCreate()
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prevVersion = defaultPrefs.getInt(PREF_LAST_VERSION, 0)
        // Compared with the stored value; any difference, including the 0 default on a fresh
        // install, marks a first run, and this value is then saved.
        val currentVersion = 4373110

        firstRun = prevVersion != currentVersion

        if (firstRun) {
            defaultPrefs.edit().putInt(PREF_LAST_VERSION, currentVersion).apply()
        }
        // MMKV has to be initialized before any MMKV instance is opened, which is why this runs in
        // onCreate.
        MMKV.initialize(this)
        initBackgroundCallBack()
    }
    var firstRun = false
        private set


    private fun initBackgroundCallBack() {
        this.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                appCount--
                if (appCount == 0) {
                    leaveApp(activity)
                }
            }
            override fun onActivityStarted(activity: Activity) {
                appCount++
                if(isRunInBackground) {
                    back2App(activity)
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Whole seconds since the epoch; with lastLoadNotice at 1000, a time of 1299 skips
                // the task and 1300 runs it.
                val time = (System.currentTimeMillis() / 1000).toInt()
                if((lastLoadNotice + 300) <= time){
                    lastLoadNotice = time
                    NoticeTask().execute(activity)
                }

            }
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }
        })
    }
    /**
     * Runs on the first activity start after leaving the app: throttled notice fetch, info and
     * update refresh, then the ad reload check.
     */
    private fun back2App(activity: Activity) {
        isRunInBackground = false
        val time = (System.currentTimeMillis() / 1000).toInt()
        if((lastLoadNotice + 300) <= time){
            lastLoadNotice = time
            NoticeTask().execute(activity)
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
        // VIP users skip the ad reload entirely, but the refresh calls above still run.
        if(CommUrlApi.isVip(this)){
            return
        }
        // Stored as a string; an empty value falls back to 60 seconds. With lastReloadAd 1000 and
        // interval 60, a time of 1050 returns early.
        var reload_interval = CommUrlApi.getLocalKV(this,"reload_interval")
        var interval = 60
        if(reload_interval!=""){
            interval = reload_interval.toInt()
        }
        if((lastReloadAd + interval)>time){
            return
        }
        val reload_ad = CommUrlApi.getLocalKV(this,"reload_ad")
        Log.e("TAG","reload:"+reload_ad)
        // Written before reload_ad is checked, so ads_mode becomes "1" even when no ad is shown.
        CommUrlApi.setLocalKV(this,"ads_mode","1")
        // Both conditions are needed: an empty reload_ad would fail toInt, and "0" disables the
        // reload.
        if(reload_ad!="" && reload_ad.toInt()!=0){
            var loopstr = CommUrlApi.getLocalKV(this,"ads_loops")
            var loopArr = JSONArray(loopstr)
            var index = ""
            var jsonObj:JSONObject
            if(loopArr.length()>0){
                // pick the first ad whose content is already cached
                for (i in 0..loopArr.length()-1){
                    jsonObj = JSONObject(loopArr.get(i).toString())
                    // An ad counts as cached when a file named ads_<id> exists under
                    // cacheDir/honeybee.
                    val tempcontent = File(cacheDir.toString() + File.separator + "honeybee" + File.separator +"ads_"+jsonObj.get("id")).exists()
                    if(tempcontent){
                        index = jsonObj.get("id").toString()
                        break
                    }
                }
            }
            // Only whether an id was found matters; the intent carries no extras, so
            // LoadingActivity is not told which ad was picked.
            if(index != ""){
                var intent = Intent(activity, LoadingActivity::class.java)
                activity.startActivity(intent);
            }
            Log.e("TAG","back2app id:"+index)
        }

    }
    /**
     * Marks the app as backgrounded, so the next onActivityStarted calls back2App, and refreshes
     * the same CommUrlApi data.
     */
    private fun leaveApp(activity: Activity) {
        isRunInBackground = true
        CommUrlApi.getMyInfoInterval(activity)
        CommUrlApi.getUpdateInterval(activity)
    }

    /**
     * Each execute needs a new instance; the Context passed to execute becomes params[0] in
     * doInBackground.
     */
    class NoticeTask :  AsyncTask<Context,Void,String>() {
        /**
         * Assigned only in getUpdate, after the reply parses as JSON.
         */
        lateinit var jsonObj: JSONObject
        lateinit var context: Context

        @Throws(PackageManager.NameNotFoundException::class)
        fun getVersionName(context: Context): String {
            var packageManager = context.packageManager
            var packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName.toString()
        }

        /**
         * On the first call, joins ANDROID_ID and Build.SERIAL and saves the result under
         * SUB_UNICODE with commit; later calls return the saved string unchanged.
         */
        fun getUniqueId(context: Context): String {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            val unicode = sharedPref.getString("SUB_UNICODE", "")
            if (unicode.toString() == "") {
                val android_id = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ANDROID_ID) + android.os.Build.SERIAL
                with(sharedPref.edit()) {
                    putString("SUB_UNICODE", android_id)
                    commit()
                }

                return android_id
            } else {
                return unicode.toString()
            }
        }

        /**
         * Returns an empty string until setInstallTime has stored a value.
         */
        fun getInstallTime(context: Context): String {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            return sharedPref.getString("SUB_INSTALL_TIME", "").toString()
        }

        fun setInstallTime(context: Context, install_time: String) {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString("SUB_INSTALL_TIME", install_time)
                commit()
            }
        }

        fun getLocalKV(context: Context, key: String): String {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            return sharedPref.getString(key, "").toString()
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString(key, value)
                commit()
            }
        }

        /**
         * On API 24 and above the month and day are zero-padded; below that they are not, so month
         * 3 day 5 gives -3-5 instead of -03-05.
         */
        fun getToday(): String {
            return if (Build.VERSION.SDK_INT >= 24) {
                val sdfx = SimpleDateFormat("yyyy-MM-dd")
                sdfx.format(Date())  // 当前日期
            } else {
                val cal: Calendar = Calendar.getInstance()
                cal.get(Calendar.YEAR).toString()+"-"+(cal.get(Calendar.MONTH) + 1).toString()+"-"+cal.get(
                    Calendar.DAY_OF_MONTH).toString()
            }

        }

        /**
         * Sends a GET with version, device ID, code, recomm_code and install time as query
         * parameters, then copies the non-empty reply fields into SharedPreferences.
         */
        fun getUpdate(context: Context,update_domain:String): String {
            var install_time = getInstallTime(context)
            var update_url = update_domain + "?platform=android&ver=" + getVersionName(context) + "&deviceid=" + getUniqueId(context) + "&code=" +  getLocalKV(context,"code") + "&recomm_code=" + getLocalKV(context,"recomm_code") + "&f=" + install_time
            Log.e("TAG",update_url)
            var message = ""
            try {
                // A network failure leaves message empty, so nothing is stored and "" is returned.
                message = URL(update_url).readBytes().toString(Charsets.UTF_8)
                Log.e("TAG",message)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (message.length > 0) {
                try {
                    jsonObj = JSONObject(message)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A reply that is not valid JSON stores nothing and returns "" in place of the
                    // raw body.
                    return ""
                }
                // A missing result, id, action or message reads as "" and is skipped.
                if(jsonObj.optString("result") != "") {
                    setLocalKV(context,"notice_result", jsonObj.get("result").toString())
                }
                if(jsonObj.optString("id") != "") {
                    // The comparison runs before the new id is saved, so the flag is set only the
                    // first time a given id arrives.
                    if(getLocalKV(context,"notice_id") != jsonObj.get("id").toString()){
                        isNeedShowNotice = true
                        Log.e("TAG","needShowNotice")
                    }
                    setLocalKV(context, "notice_id", jsonObj.get("id").toString())
                }
                if(jsonObj.optString("action") != "") {
                    setLocalKV(context,"notice_action", jsonObj.get("action").toString())
                }
                if(jsonObj.optString("message") != "") {
                    CommUrlApi.setLocalKV(context,"notice_message", jsonObj.get("message").toString())
                }

            }
            return message
        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            val api_notice = getLocalKV(context,"api_notice")
            Log.e("TAG","api_notice:"+api_notice)
            if(api_notice !=""){
                getUpdate(params[0],api_notice)
            }
            return ""
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String) {

        }

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
        }

    }
}
