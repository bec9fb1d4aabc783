/*
 * Talks to the app's API server and keeps the results as strings in one private SharedPreferences
 * file. Requests are blocking HttpURLConnection calls, so they must run off the main thread, as
 * InfoTask and the threads started here do. build_url adds device, referral and token parameters
 * to every call. The update methods copy reply fields into preferences, and isLogin, isVip and
 * endtime read them back. Two top-level timestamps throttle the periodic refreshes to one per 300
 * seconds.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.lordalio.network.AngApplication
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Epoch seconds of the last started update check and the last info refresh; both start at 0, so
 * the first call of each interval method always runs.
 */
var lastGetUpdate:Int = 0
var lastCheckToken:Int = 0
/**
 * Each entry is scheme, host and port with no trailing slash, so request can append a path that
 * begins with "/".
 */
var default_random_domain:Array<String>
    = arrayOf("https://www.primary-one.example:20000",
        "https://www.primary-two.example:20000",
        "https://www.primary-three.example:20000")
var default_backup_domain:Array<String>
    = arrayOf( "https://www.backup-one.example:20000",
        "https://www.backup-two.example:20000",
        "https://www.backup-three.example:20000")

/**
 * The app's client of its API server. Own endpoints are paths tried on one domain taken at random
 * from default_random_domain, then on each of default_backup_domain; the links that the server
 * hands out are absolute and requested as they are.
 */
object CommUrlApi {
    // Missing keys read as "", which isLogin, isUnlimit and the number parsers below treat as
    // unset or zero.
    fun getLocalKV(context: Context, key: String): String {
        val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        return sharedPref.getString(key, "").toString()
    }

    // commit blocks the calling thread until the value is written.
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(key, value)
            commit()
        }
    }

    // Shows the dialog at once; ok runs only when its single button is pressed, and a dismissal by
    // other means calls nothing.
    fun build_alert(context: Context, title: String, msg: String, button: String, ok: () -> Unit) {
        AlertDialog.Builder(context).setTitle(title).setMessage(msg)
            .setPositiveButton(button) { _, _ -> ok() }.show()
    }

    fun build_alert2(context: Context, title: String, msg: String, cancelText: String, okText: String,
                     cancel: () -> Unit, ok: () -> Unit) {
        AlertDialog.Builder(context).setTitle(title).setMessage(msg)
            .setNegativeButton(cancelText) { _, _ -> cancel() }
            .setPositiveButton(okText) { _, _ -> ok() }.show()
    }

    // Any failure to start a viewer, such as no app handling the URI, is printed and swallowed, so
    // callers get no signal; canOpenUrl can be checked first.
    fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openCustomUrl(context: Context, url: String) {
        try {
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun canOpenUrl(context: Context, url: String): Boolean {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null
    }

    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
    }

    /** Appends the device parameters, the user token when logged in, then param, to url. */
    fun build_url(context: Context, url: String, param: String): String {
        val notice = AngApplication.NoticeTask()
        // The LinkedHashMap keeps this order, so the token, when present, comes last before param.
        val values = linkedMapOf("platform" to "android", "ver" to getVersionName(context),
            "deviceid" to notice.getUniqueId(context), "code" to getLocalKV(context, "code"),
            "recomm_code" to getLocalKV(context, "recomm_code"), "f" to notice.getInstallTime(context))
        if (isLogin(context)) {
            values["token"] = getLocalKV(context, "user_token")
        }
        // Values are form-encoded with URLEncoder (a space becomes "+"), but param is appended
        // raw, so callers encode it themselves and start it with "&".
        val query = values.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        // Example: "/api/info" gives "/api/info?platform=android&ver=…", while
        // "/api/node?area_id=3" already has "?" and gets "&platform=android…" instead.
        return url + (if (url.contains("?")) "&" else "?") + query + param
    }

    fun getAction(context: Context, url: String): String {
        return request(build_url(context, url, ""), null)
    }

    /** POSTs the device parameters and param as form data to url. */
    fun postContents(context: Context, url: String, param: String): String {
        // With an empty url, build_url returns "?platform=…&" plus param, and substring(1) drops
        // the leading "?" to leave a plain form body.
        return request(url, build_url(context, "", "&" + param).substring(1))
    }

    /** Tries each domain in turn for a path; returns the body of the first answer, or "". */
    private fun request(url: String, form: String?): String {
        // A URL starting with "http" is used as is; a path gets one random primary domain plus the
        // three backups, so up to four attempts.
        val targets = if (url.startsWith("http")) listOf(url)
            else listOf(default_random_domain.random()).plus(default_backup_domain).map { it + url }
        for (target in targets) {
            try {
                val conn = URL(target).openConnection() as HttpURLConnection
                // Each attempt may wait 10 s to connect and 10 s to read, so four failing targets
                // can take about 80 s before "" is returned.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // A non-null form makes the call a POST; the body is written before the status is
                // read.
                if (form != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
                }
                // Only status 200 counts; any other status or exception is logged and the next
                // target is tried.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                }
                Log.e("TAG", "request " + target + ": " + conn.responseCode)
            } catch (e: Exception) {
                Log.e("TAG", "request " + target + ": " + e)
            }
        }
        // Every target failed; this looks the same as an empty 200 body, and InfoTask and getNode
        // both test for "".
        return ""
    }

    fun getInfo(context: Context): String = getAction(context, "/api/info")

    fun getUserInfo(context: Context): String = getAction(context, "/api/userinfo")

    fun getUpdate(context: Context): String = getAction(context, "/api/update")

    fun doLogin(context: Context, account: String, detect_lat: String, passwd: String): String =
        postContents(context, "/api/login", account_param(account, detect_lat, passwd))

    fun doRegister(context: Context, account: String, detect_lat: String, passwd: String): String =
        postContents(context, "/api/register", account_param(account, detect_lat, passwd))

    // Each value is encoded on its own, so an "&" or "=" inside a password cannot split the form.
    private fun account_param(account: String, detect_lat: String, passwd: String): String =
        "account=" + URLEncoder.encode(account, "UTF-8") + "&detect_lat=" + URLEncoder.encode(detect_lat, "UTF-8") +
            "&passwd=" + URLEncoder.encode(passwd, "UTF-8")

    /** The node of the stored line; "" when the server refuses it. */
    fun getNode(context: Context): String {
        // The stored area and country ids go into the query unencoded; build_url then sees the "?"
        // and joins its own parameters with "&".
        val result = getAction(context, "/api/node?area_id=" + getLocalKV(context, "area_id") +
            "&country_id=" + getLocalKV(context, "country_id"))
        return try {
            // A reply of "" or non-JSON text throws JSONException and maps to ""; JSON whose code
            // is missing or not 0 also gives "".
            if (JSONObject(result).optInt("code", -1) == 0) result else ""
        } catch (e: JSONException) {
            ""
        }
    }

    fun switchNode(context: Context, result: String) {
        // Expects a reply getNode accepted; a missing "node" field or non-JSON text throws
        // JSONException to the caller.
        setLocalKV(context, "node", JSONObject(result).get("node").toString())
    }

    /** Device info: stores each field the screens read, then caches the ads not yet cached. */
    fun updateInfo(context: Context, json: String) {
        // Throws JSONException on non-JSON input, so callers pass only non-empty replies.
        val jsonObj = JSONObject(json)
        for (key in arrayOf("code", "recomm_code", "share_num", "share_mz", "free_endtime", "unlimit",
            "api_notice", "api_vips", "api_vips_text", "api_frees", "api_lines", "api_tickets", "api_faq",
            "api_share", "api_share_text", "api_rule_text", "api_forgot", "user_links", "reload_ad",
            "reload_interval", "ads_loops")) {
            // Keys absent from the reply keep their stored values; present ones are stored as
            // strings, nested JSON included.
            if (jsonObj.has(key)) {
                setLocalKV(context, key, jsonObj.get(key).toString())
            }
        }
        val ads = jsonObj.optJSONArray("ads_loops") ?: return
        val dir = File(context.cacheDir, "honeybee")
        // Downloads run on a separate thread, so updateInfo returns before any image is cached.
        Thread {
            for (i in 0 until ads.length()) {
                val ad = ads.getJSONObject(i)
                val file = File(dir, "ads_" + ad.get("id"))
                try {
                    // An existing file is kept, so each ad id is fetched once until the cache is
                    // cleared; a failed download leaves no file and is retried on the next call.
                    if (!file.exists()) {
                        val bytes = URL(ad.getString("image")).readBytes()
                        dir.mkdirs()
                        file.writeBytes(bytes)
                    }
                } catch (e: Exception) {
                    Log.e("TAG", "ads " + file + ": " + e)
                }
            }
        }.start()
    }

    /** User info: stores what a login reply stores; a refused token logs out. */
    fun updateUserInfo(context: Context, json: String) {
        val jsonObj = JSONObject(json)
        // A missing code reads as -1 and is handled like a refused token.
        if (jsonObj.optInt("code", -1) != 0) {
            logout(context)
            return
        }
        // These four fields must be present; a missing one throws JSONException, leaving the
        // fields already written in place.
        setLocalKV(context, "user_level", jsonObj.get("level").toString())
        setLocalKV(context, "user_nick", jsonObj.get("username").toString())
        setLocalKV(context, "level_name", jsonObj.get("level_name").toString())
        setLocalKV(context, "user_endtime", jsonObj.get("endtime").toString())
        if (jsonObj.has("code_info")) {
            // code_info carries a device-info payload, stored the same way as an /api/info reply.
            updateInfo(context, jsonObj.get("code_info").toString())
        }
    }

    fun logout(context: Context) {
        // Keys are set to "" rather than removed; getLocalKV returns "" in both cases, so isLogin
        // turns false.
        for (key in arrayOf("user_token", "user_level", "user_nick", "level_name", "user_endtime")) {
            setLocalKV(context, key, "")
        }
    }

    fun isLogin(context: Context): Boolean = getLocalKV(context, "user_token") != ""

    fun isVip(context: Context): Boolean {
        // Example: level "2" with an endtime 100 seconds ahead is VIP; an unparsable level or
        // endtime reads as 0 and fails the check.
        return isLogin(context) && (getLocalKV(context, "user_level").toIntOrNull() ?: 0) > 0 &&
            (getLocalKV(context, "user_endtime").toLongOrNull() ?: 0) > System.currentTimeMillis() / 1000
    }

    fun isUnlimit(context: Context): Boolean = getLocalKV(context, "unlimit") == "1"

    /** Epoch seconds: the VIP expiry for a VIP, otherwise the device's free expiry. */
    fun endtime(context: Context): Long {
        val key = if (isVip(context)) "user_endtime" else "free_endtime"
        // Returns 0 when the chosen key is unset or not a number.
        return getLocalKV(context, key).toLongOrNull() ?: 0
    }

    /** Refreshes user or device info at most once every 300 seconds. */
    fun getMyInfoInterval(context: Context) {
        // Example: a run at t=1000 stores 1000, so the next refresh happens at t=1300 or later.
        val time = (System.currentTimeMillis() / 1000).toInt()
        if (lastCheckToken + 300 <= time) {
            // The timestamp is set before the task runs, so a failed refresh still waits the full
            // 300 seconds.
            lastCheckToken = time
            // AsyncTask.execute has to be called on the main thread; the requests run in
            // doInBackground.
            InfoTask().execute(context)
        }
    }

    /** Runs the update check at most once every 300 seconds. */
    fun getUpdateInterval(context: Context) {
        val time = (System.currentTimeMillis() / 1000).toInt()
        if (lastGetUpdate + 300 <= time) {
            lastGetUpdate = time
            Thread { getUpdate(context) }.start()
        }
    }

    // Background refresh: a logged-in user gets /api/userinfo, anyone else /api/info, and a reply
    // is stored only when some target answered.
    class InfoTask : AsyncTask<Context, Void, String>() {
        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            var result: String
            if (isLogin(context)) {
                result = getUserInfo(context)
                if (result != "") {
                    updateUserInfo(context, result)
                }
            } else {
                result = getInfo(context)
                if (result != "") {
                    updateInfo(context, result)
                }
            }
            return result
        }
    }
}
