/*
 * Lists free-time offers fetched from the address stored under api_frees, and exchanges the
 * selected one by requesting its apiurl. onCreate builds the header, list and loading overlay in
 * code. ListTask then fetches and parses the offers off the main thread, and in onPostExecute it
 * installs them on the activity with a preselected index. Row clicks change selectIndex, which
 * doExchange and ExchangeTask both read. Both tasks show the overlay before they start and hide it
 * when they post back.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Exchanges honey for free time: the offers from the stored api_frees, one selected, and a button
 * that exchanges it on the server. Built in code like VipActivity, without billing.
 */
class FreeActivity : BaseActivity() {
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var freeGridView: GridView
    /**
     * ListTask.onPostExecute replaces this list as a whole. It stays empty until the first load
     * ends, and doExchange checks for that before indexing.
     */
    private var itemList = ArrayList<FreeItem>(0)
    lateinit var freeAdapter: FreeAdapter
    /**
     * Index into itemList of the offer to exchange. ListTask sets it to its preselected row, and
     * row clicks change it afterwards.
     */
    private var selectIndex: Int = 0

    /**
     * Converts a size in dp to whole pixels for the current density; for example, 36 dp at density
     * 3 gives 108 px.
     */
    private fun dp(value: Double): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Places a view by its top-left corner in dp with a fixed size. Without a parent the view is
     * added over the content view, so later views stack above earlier ones.
     */
    private fun place(view: View, left: Double, top: Double, w: Double, h: Double, parent: FrameLayout? = null) {
        val params = FrameLayout.LayoutParams(dp(w), dp(h))
        params.gravity = Gravity.LEFT
        params.leftMargin = dp(left)
        params.topMargin = dp(top)
        if (parent == null) addContentView(view, params) else parent.addView(view, params)
    }

    fun head_layout() {
        // Screen size in dp, so every position below is a fraction of the screen. On a 1080 by
        // 1920 px screen at density 3, width is 360 and height is 640.
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))
        val backBtn = ImageView(this)
        backBtn.setImageResource(R.drawable.back)
        backBtn.setOnClickListener { finish() }
        place(backBtn, 0.85 * width, 0.02 * height, 0.10 * width, 0.10 * width)
        val titleTv = TextView(this)
        titleTv.text = "蜂蜜兑换"
        titleTv.gravity = Gravity.CENTER
        // textSize is in sp, so the title scales with screen width: 18 sp at width 360.
        titleTv.textSize = (width * 0.05).toFloat()
        titleTv.setTextColor(Color.parseColor("#020048"))
        place(titleTv, 0.0, 0.02 * height, width.toDouble(), 0.10 * width)
        val exchangeBtn = TextView(this)
        exchangeBtn.text = "立即兑换"
        exchangeBtn.gravity = Gravity.CENTER
        exchangeBtn.textSize = (width * 0.055).toFloat()
        exchangeBtn.setTextColor(Color.parseColor("#FFFFFF"))
        val btnbgShape = GradientDrawable()
        btnbgShape.cornerRadius = dp(0.06 * width).toFloat()
        btnbgShape.setColor(Color.parseColor("#F3A925"))
        exchangeBtn.background = btnbgShape
        exchangeBtn.setOnClickListener { doExchange() }
        place(exchangeBtn, 0.10 * width, 0.85 * height, 0.80 * width, 0.12 * width)
    }

    fun list_layout() {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        freeGridView = GridView(this)
        freeGridView.numColumns = 1
        freeGridView.verticalSpacing = 5
        place(freeGridView, 0.0, 0.12 * height, width.toDouble(), 0.70 * height)
        freeGridView.setOnItemClickListener { _, _, index, _ ->
            selectIndex = index
            // The adapter's defaultIndex is kept apart from selectIndex, so both are set and the
            // rows redrawn. Nothing is exchanged until the button is pressed.
            freeAdapter.defaultIndex = index
            freeAdapter.notifyDataSetChanged()
        }
    }

    fun loading_layout() {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        // Because the overlay is clickable, it takes the touches that would otherwise reach the
        // list and buttons below it while a request runs.
        loading_node_bg.isClickable = true
        addContentView(loading_node_bg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val imgview = ImageView(this)
        imgview.setBackgroundResource(R.drawable.loading)
        val lparams = FrameLayout.LayoutParams(dp(0.10 * width), dp(0.10 * width))
        lparams.gravity = Gravity.CENTER
        loading_node_bg.addView(imgview, lparams)
        // Spins the icon about its own centre, one turn every 500 ms, without end. Only the
        // overlay's visibility decides whether it is seen.
        val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 500
        animation.repeatCount = Animation.INFINITE
        imgview.startAnimation(animation)
    }

    fun showLoading() {
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    fun doExchange() {
        // The button does nothing before the first load completes, or when that load yields no
        // offers.
        if (itemList.isEmpty()) {
            return
        }
        val item = itemList[selectIndex]
        // Logged-out users are offered the login screen. Its result comes back through
        // onActivityResult under request 10087.
        if (!CommUrlApi.isLogin(this)) {
            CommUrlApi.build_alert2(this, "提示", "需要登录后才能兑换", "取消", "立即登录", {}, {
                startActivityForResult(Intent(this, LoginActivity::class.java), 10087)
            })
        } else if (item.enable_desc != "") {
            CommUrlApi.build_alert(this, "提示", item.enable_desc, "确定") {
                if (item.enable == 1) {
                    showLoading()
                    ExchangeTask().execute(this)
                }
            }
        } else {
            showLoading()
            ExchangeTask().execute(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The code must match the one given to startActivityForResult. The list is reloaded
        // whatever resultCode is, including a cancelled login.
        if (requestCode == 10087) {
            showLoading()
            ListTask().execute(this)
        }
    }

    class ListTask : AsyncTask<Context, Void, String>() {
        lateinit var _this: FreeActivity
        /**
         * Filled on the background thread and handed to the activity only in onPostExecute, so the
         * list the screen shows is changed on the main thread alone.
         */
        val items = ArrayList<FreeItem>(0)
        /**
         * Each match overwrites this, so the last offer whose issale is 1 wins. With no match, the
         * first row stays selected.
         */
        var selectIndex = 0

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            _this = params[0] as FreeActivity
            val _api = CommUrlApi.getLocalKV(_this, "api_frees")
            // With no stored address, no request is made and onPostExecute installs an empty list.
            if (_api == "") {
                return ""
            }
            val _html = CommUrlApi.getAction(_this, _api)
            try {
                // The reply must be an object whose result key holds an array. Each element's ps
                // object supplies the display fields.
                val itemsOb = JSONObject(_html).get("result") as JSONArray
                for (index in 0 until itemsOb.length()) {
                    val item = itemsOb.get(index) as JSONObject
                    val obj = FreeItem()
                    obj.id = item.optInt("id")
                    obj.apiurl = item.optString("apiurl")
                    obj.enable = item.optInt("enable")
                    obj.enable_desc = item.optString("enable_desc")
                    obj.level = item.optInt("level")
                    // get throws JSONException when ps is missing, which ends the loop.
                    // onPostExecute still installs the offers parsed before that point.
                    val psObj = item.get("ps") as JSONObject
                    obj.name = psObj.optString("title")
                    obj.isprom = psObj.optInt("isprom")
                    obj.insale = psObj.optInt("issale")
                    obj.sale_price = psObj.optInt("price")
                    obj.old_price = psObj.optInt("o_price")
                    obj.mid_desc = psObj.optString("mid_desc")
                    obj.right_desc = psObj.optString("right_desc")
                    if (obj.insale == 1)
                        selectIndex = index
                    items.add(obj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return ""
            }
            // onPostExecute does not use this text; it reads only items and selectIndex.
            return _html
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String) {
            // Runs on the main thread. The adapter is rebuilt rather than refilled, and
            // defaultIndex is set before the adapter is attached, so the first draw already has
            // it.
            _this.itemList = items
            _this.selectIndex = selectIndex
            _this.freeAdapter = FreeAdapter(_this, R.layout.grid_item, items)
            _this.freeAdapter.defaultIndex = selectIndex
            _this.freeGridView.adapter = _this.freeAdapter
            _this.hideLoading()
        }
    }

    class ExchangeTask : AsyncTask<Context, Void, String>() {
        lateinit var _this: FreeActivity

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            _this = params[0] as FreeActivity
            // Reads itemList and selectIndex when the task runs, so the offer sent is the one
            // selected at that moment.
            return CommUrlApi.getAction(_this, _this.itemList[_this.selectIndex].apiurl)
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            // This text is shown when the reply is not JSON or carries no msg.
            var showText = "服务器繁忙，请稍后再试"
            try {
                val jObj = JSONObject(result)
                showText = jObj.optString("msg", showText)
                // Code 0 marks success. A missing code counts as -1, so only an explicit 0 starts
                // CommUrlApi.InfoTask.
                if (jObj.optInt("code", -1) == 0) {
                    CommUrlApi.InfoTask().execute(_this)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The message is shown whether or not the exchange succeeded.
            CommUrlApi.build_alert(_this, "提示", showText, "确定") {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        // The overlay is created after the header and list so it stacks on top, and it must exist
        // before showLoading runs.
        loading_layout()
        showLoading()
        ListTask().execute(this)
    }
}
