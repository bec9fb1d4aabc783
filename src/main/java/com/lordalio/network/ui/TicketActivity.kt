/*
 * Builds a ticket list screen entirely in code, with a header, a list and a loading overlay, and
 * fills the list from a network reply. onCreate builds the views in a fixed order before starting
 * TicketListTask, because the task's callback touches all of them: head_layout creates
 * ticketAdapter, list_layout creates the list and a zero-height bottom marker, and loading_layout
 * creates the overlay. The task reads the stored "api_tickets" string and calls
 * CommUrlApi.getAction off the main thread. It parses the reply's "data" array into TicketItem
 * rows, then on the main thread swaps them into the adapter and calls updateUI. updateUI attaches
 * the adapter, hides the overlay and stretches the list down to the marker, and a result for
 * request code 10087 repeats the whole load.
 */
package com.lordalio.network.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.lordalio.network.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TicketActivity : BaseActivity() {
    private lateinit var head_bg:FrameLayout
    private lateinit var nodeList:ListView
    /**
     * A zero-height view pinned to the bottom of the content area, used by updateList as a
     * position marker for how far the list may extend.
     */
    private lateinit var bottom_line:TextView
    /**
     * Created in head_layout, refilled by TicketListTask.onPostExecute and attached by updateUI,
     * so head_layout must run before any load finishes.
     */
    lateinit var ticketAdapter: TicketAdapter
    private lateinit var loading_node_bg: FrameLayout



    /**
     * Reads from the private "com.lordalio.network" preferences file, the same file TicketListTask
     * reads; a missing key yields "" because that is the default passed to getString.
     */
    fun getLocalKV(context: Context, key: String): String {
        val prefs = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        return prefs.getString(key, "").toString()
    }
    fun setLocalKV(context: Context, key: String, value: String) {
        val prefs = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        val speEdit = prefs.edit()
        speEdit.putString(key, value)
        // commit() writes synchronously and blocks the caller until the write finishes; its
        // boolean result is not checked.
        speEdit.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    @SuppressLint("RtlHardcoded")
    fun head_layout(){
        // Converts the screen size to dp, e.g. 1080 px / 2.75 density = 392.7 dp; every size below
        // is a fraction of these values turned back into pixels by applyDimension, so the layout
        // scales with the screen.
        var windowWidth= (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        var windowHeight= (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))//设置全局背景
        head_bg= FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))
        var params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth).toFloat(), resources.displayMetrics).toInt();
        // The header is 7% of the screen height, e.g. 850.9 dp * 0.07 = 59.6 dp, which is 163 px
        // at density 2.75; list_layout uses the same 7% as the list's top margin.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.07).toFloat(), resources.displayMetrics).toInt();
        // addContentView places the header above the layout_line content rather than replacing it.
        this.addContentView(head_bg, params)
        //返回按钮
        var logImg=ImageView(this)
        logImg.setImageResource(R.drawable.back)
        logImg.setOnClickListener { finish() }
        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.LEFT
        // The back button is a square whose side equals the header height.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.07).toFloat(), resources.displayMetrics).toInt();
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.07).toFloat(), resources.displayMetrics).toInt();
        head_bg.addView(logImg, params)
        //头部title
        var headTitle=TextView(this)
        headTitle.text="我的订单"
        headTitle.setTextColor(Color.parseColor("#FCF1DE"))
        headTitle.gravity = Gravity.CENTER
        // The textSize setter takes sp, so 392.7 dp * 0.045 gives about 17.7 sp.
        headTitle.textSize = (windowWidth*0.045).toFloat()
        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, which centres the title
        // horizontally.
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.35).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.3).toFloat(), resources.displayMetrics).toInt();
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.08).toFloat(), resources.displayMetrics).toInt();
        head_bg.addView(headTitle, params)
        ticketAdapter= TicketAdapter(this)
        // Starts the adapter with an empty list so that onPostExecute's deleteAll() and
        // addData() have a list to work on.
        var nodeList= ArrayList<TicketItem>(0)
        ticketAdapter.setList(nodeList)



    }
    //请求码10087返回后重新加载订单
    @SuppressLint("RestrictedApi", "MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any resultCode for this request, including a cancel, triggers a reload; a new task
        // object is created because an AsyncTask instance can be executed only once.
        if(requestCode==10087) {
            showLoading()
            TicketListTask().execute(this)
        }

    }
    //node
    @SuppressLint("RtlHardcoded")
    fun list_layout(){
        var windowWidth= (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        var windowHeight= (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        bottom_line= TextView(this)
        var params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth).toFloat(), resources.displayMetrics).toInt();
        // With BOTTOM gravity and zero height, this view's bottom edge marks the bottom of the
        // content area.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt();
        this.addContentView(bottom_line, params)


        nodeList= ListView(this)
        nodeList.setDividerHeight(0)
        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))
        var resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var resourceId1 = resources.getIdentifier("status_bar_height", "dimen", "android")

        var navigationHeight = resources.getDimensionPixelSize(resourceId) /resources.displayMetrics.density
        var ratio = resources.displayMetrics.density
        var topHeight = resources.getDimensionPixelSize(resourceId1) /resources.displayMetrics.density

        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin equals the header height, so the list starts directly below the header.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.07).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.TOP
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth).toFloat(), resources.displayMetrics).toInt();
        // The height is an estimate, e.g. 850.9 * 0.93 - 24 dp status bar = 767.3 dp; updateList
        // later extends it if it stops short of bottom_line.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowHeight*0.93-topHeight).toFloat(), resources.displayMetrics).toInt();
        this.addContentView(nodeList, params)
    }
    //显示loading
    @SuppressLint("RestrictedApi")
    fun loading_layout(){
        var windowWidth= (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        var windowHeight= (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        //缓冲源背景
        loading_node_bg= FrameLayout(this)
        loading_node_bg.visibility=View.GONE
        loading_node_bg.setClickable(true)//loding时屏蔽点击穿透
        // MATCH_PARENT, together with setClickable above, makes the overlay absorb taps anywhere
        // on the screen while it is visible.
        var params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        // Added after the header and the list in onCreate, so it is drawn above both.
        this.addContentView(loading_node_bg, params)
        //loading
        var circleBg= FrameLayout(this)
        circleBg.setBackgroundColor(Color.argb(128,0,0,0))
        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        // These override the MATCH_PARENT values above, giving a centred card 50% by 40% of the
        // screen width, e.g. 196 x 157 dp.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.5).toFloat(), resources.displayMetrics).toInt();
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.4).toFloat(), resources.displayMetrics).toInt();
        params.gravity = Gravity.CENTER
        var gd = GradientDrawable();
        gd.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.02).toFloat(), resources.displayMetrics).toInt().toFloat());
        gd.setColor(Color.parseColor("#2D3344"))
        circleBg.setBackground(gd)
        loading_node_bg.addView(circleBg, params)

        //progress
        var progress_bar=ProgressBar(this)
        progress_bar.setIndeterminate(true)
        progress_bar.setIndeterminateDrawable(resources.getDrawable(R.drawable.loading_profile))
        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // With CENTER gravity, FrameLayout adds topMargin to the centred position, so -5.5% lifts
        // the spinner and the text's +9.5% lowers the label beneath it.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (-windowWidth*0.055).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.15).toFloat(), resources.displayMetrics).toInt();
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.15).toFloat(), resources.displayMetrics).toInt();
        circleBg.addView(progress_bar, params)
        //data enter提示
        var proTip=TextView(this)
        proTip.text="数据载入中..."
        proTip.setTextColor(Color.rgb(255, 255, 255))
        proTip.textSize = (windowHeight*0.015).toFloat()//文本大小
        proTip.gravity=Gravity.CENTER
        params = FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.095).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.25).toFloat(), resources.displayMetrics).toInt();
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (windowWidth*0.1).toFloat(), resources.displayMetrics).toInt();
        circleBg.addView(proTip, params)

    }
    fun showLoading(){
        loading_node_bg.visibility=View.VISIBLE
    }
    fun hideLoading(){
        loading_node_bg.visibility=View.GONE
    }
    //回调
    fun updateUI() {
        // The adapter is attached on every call, so the first completed load also binds the list.
        nodeList.setAdapter(ticketAdapter)
        (nodeList.adapter as TicketAdapter)
        Log.e("TAG", "setAdapter..." + nodeList.adapter.getCount())
        ticketAdapter.notifyDataSetChanged()
        // The overlay is hidden even when the task produced no rows.
        hideLoading()
        // Runs after the data has been bound, when the list and bottom_line have been laid out and
        // their bottom values can be compared.
        updateList()

    }
    //更新nodelist弹窗的高度
    @SuppressLint("DiscouragedApi")
    fun updateList(){
        var windowWidth= (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        var windowHeight= (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toDouble()
        val location1 = IntArray(2)
        bottom_line.getLocationOnScreen(location1)
        val location2 = IntArray(2)
        nodeList.getLocationOnScreen(location2)
        Log.e("TAG", "list_layout: "+location1[1]+" , "+location2[1]  )
        Log.e("TAG", "list_layout: "+bottom_line.bottom+" , "+nodeList.bottom  )
        var resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var resourceId1 = resources.getIdentifier("status_bar_height", "dimen", "android")

        var navigationHeight = resources.getDimensionPixelSize(resourceId) /resources.displayMetrics.density
        var ratio = resources.displayMetrics.density
        var topHeight = resources.getDimensionPixelSize(resourceId1) /resources.displayMetrics.density

        // Both views share the content frame as parent, so their bottoms are comparable, e.g.
        // (2000 - 1850) px / 2.5 = 60 dp of gap below the list; before layout both are 0 and the
        // gap is 0.
        var line_height=(bottom_line.bottom-nodeList.bottom) /resources.displayMetrics.density
        // The list is only ever grown; a zero or negative gap leaves its size unchanged.
        if(line_height>0) {
            var params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (windowHeight * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            params.gravity = Gravity.TOP
            params.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (windowWidth).toFloat(),
                resources.displayMetrics
            ).toInt();
            // Rebuilds the base height from list_layout and adds the gap, so a second call finds
            // the list already reaching bottom_line, sees a gap of 0 and changes nothing.
            params.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (windowHeight * 0.93 - topHeight + line_height).toFloat(),
                resources.displayMetrics
            ).toInt();
            nodeList.setLayoutParams(params)
        }
    }
    //获取订单列表

    class TicketListTask : AsyncTask<Context, Void, String>() {
        /**
         * A nested class with no outer reference; it reaches the activity only through the Context
         * passed to execute.
         */
        lateinit var context: Context
        /**
         * Set in doInBackground by casting the execute argument, so the task must be started with
         * a TicketActivity.
         */
        lateinit var _this: TicketActivity
        lateinit var jsonObj: JSONObject
        /**
         * Stays null unless a reply parses as JSON; onPostExecute uses that null to leave the
         * adapter untouched.
         */
        var rows: ArrayList<TicketItem>? = null

        fun getLocalKV(context: Context, key: String): String {
            val prefs = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            return prefs.getString(key, "").toString()
        }
        fun setLocalKV(context: Context, key: String, value: String) {
            val prefs = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            val speEdit = prefs.edit()
            speEdit.putString(key, value)
            speEdit.commit()
        }
        fun getTicketList(context: Context): String {
            // Reads through _this, which doInBackground assigns before calling this method.
            var ticketJson = getLocalKV(_this, "api_tickets")
            if (ticketJson == "") // 防护
                return ""
            var res: String =
                CommUrlApi.getAction(context, ticketJson)
            // An empty reply skips parsing and leaves rows null.
            if (res.length > 0) {
                try {
                    jsonObj = JSONObject(res)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // The adapter is cleared only after the response parses as JSON. An empty reply or
                // a parse failure returns early and leaves the previous list as it was.
                // The clear and the refill happen in onPostExecute, on the main thread that the
                // list reads from.
                rows = ArrayList()

                Log.e("TAG", "getNodeList...")
                // A "data" that is missing or not a JSON array leaves the list empty.
                if (jsonObj.optJSONArray("data") != null) { // 异常处理
                    // The cast is guarded because optJSONArray has just confirmed that "data" is
                    // an array.
                    val res: Any = jsonObj.get("data")
                    val nodeArray = res as JSONArray
                    Log.e("TAG", "getNodeList...res"+nodeArray.length())
                    // For an empty array the range 0..-1 is empty, so rows stays an empty list and
                    // onPostExecute clears the adapter.
                    for (i in 0..nodeArray.length()-1) {
                        var nodeJson: JSONObject = nodeArray.get(i) as JSONObject
                        var item: TicketItem = TicketItem()
                        // Each field is copied only when its key is present and otherwise keeps
                        // TicketItem's initial value; values are stored as text, so 12.5 becomes
                        // "12.5" and a JSON null becomes "null".
                        if (nodeJson.has("id")) item.id =
                            nodeJson.get("id").toString()
                        if (nodeJson.has("ordno") ) item.ordno =
                            nodeJson.get("ordno").toString()
                        if (nodeJson.has("time")) item.time =
                            nodeJson.get("time").toString()
                        if (nodeJson.has("status")) item.status =
                            nodeJson.get("status").toString()
                        if (nodeJson.has("statustxt")) item.statustxt =
                            nodeJson.get("statustxt").toString()
                        if (nodeJson.has("rela_money")) item.rela_money =
                            nodeJson.get("rela_money").toString()
                        if (nodeJson.has("despt")) item.despt =
                            nodeJson.get("despt").toString()

                        Log.e("TAG", "node..."+i )
                        // The list only refreshes when updateUI() calls notifyDataSetChanged()
                        // on the main thread.
                        rows!!.add(item)
                    }
                }
            }
            // Returns the raw reply, or "" from the guards above.
            return res
        }


        /**
         * Runs on a worker thread, so only network and parsing happen here; the adapter is changed
         * in onPostExecute.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as TicketActivity
            return getTicketList(context)
        }

        override fun onPreExecute() {

        }

        /**
         * Runs on the main thread; deleteAll followed by addData in array order replaces the list,
         * and updateUI always runs so the overlay is hidden even when rows is null.
         */
        override fun onPostExecute(result: String) {
            rows?.let { _this.ticketAdapter.deleteAll(); it.forEach(_this.ticketAdapter::addData) }
            _this.updateUI()
        }

    }
    @SuppressLint("RestrictedApi", "RtlHardcoded")
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view builders must run in this order: head_layout creates ticketAdapter, list_layout
        // creates nodeList and bottom_line, and loading_layout creates the overlay that
        // showLoading uses.
        this.setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()
        try {
            showLoading()
            // The activity itself is passed as the Context, which satisfies the cast in
            // doInBackground.
            TicketListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 初始化数据
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }
    fun showLines(line_str:String){
    }

}
