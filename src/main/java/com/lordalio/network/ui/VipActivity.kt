/*
 * Shows a list of VIP plans and sells them through Google Play Billing, with each purchase checked
 * against a server before it is consumed. onCreate builds the views, shows the loading overlay,
 * creates the BillingClient and runs ListTask, which fetches the plan list, fills itemList and
 * then connects billing. Once billing is set up, purchases that were bought but not yet
 * acknowledged are collected into _purchases and sent on through TicketTask and ConsumeTask.
 * Tapping a plan or the buy button runs doPay, then TicketTask, which stores a notify URL and
 * either starts a new purchase or verifies pending ones. onPurchasesUpdated then feeds the new
 * purchase to ConsumeTask, which consumes purchases one at a time from the front of _purchases.
 * itemList, selectIndex and _purchases are shared by all these steps, and every async path ends by
 * hiding the overlay, except where it hands off to a next step.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.lordalio.network.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VipActivity : BaseActivity(), PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Refers to the activity itself. querySkuDetails hides this name behind a local of the same
     * name, so its callbacks reach this field as _this._this.
     */
    var _this: VipActivity = this
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var buyVipBtn: TextView
    /**
     * Set to 1 by showLoading and to 0 by hideLoading, so it follows whether the overlay is shown.
     */
    private var loading = 0
    /**
     * Created empty in onCreate and shared by reference with the adapter. ListTask.onPostExecute
     * clears and refills it on the main thread and then calls notifyDataSetChanged, which updates
     * the grid without building a new list. selectIndex and _position index into it.
     */
    private lateinit var itemList: ArrayList<VipItem>
    lateinit var vipAdapter: VipAdapter
    private lateinit var vipGridView: GridView
    private lateinit var billingClient: BillingClient
    /**
     * Queue of purchases in PURCHASED state that are not yet acknowledged. ConsumeTask always
     * works on element 0 and removes it once the consume callback runs, so the queue drains front
     * to back.
     */
    private lateinit var _purchases: ArrayList<Purchase>
    /**
     * Index into itemList of the plan being bought. ListTask sets it to the last plan on sale, a
     * grid tap sets it directly, and GrantUnhandledToServer sets it by matching product ids.
     * TicketTask and startGooglePay read it.
     */
    private var selectIndex: Int = 0
    /**
     * Copy of selectIndex taken when doPay starts. openWebRetry uses it to reopen the URL of that
     * same plan.
     */
    var _position : Int = 0
    /**
     * Order number taken from the last TicketTask response that carried a notify URL.
     */
    private var orderno : String = ""

    /**
     * Reads from the private preferences file named "com.lordalio.network". A missing key yields
     * the default "".
     */
    fun getLocalKV(context:Context, key: String):String{
        val sharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "").toString()
    }
    /**
     * commit writes synchronously and blocks the calling thread until the value is stored.
     */
    fun setLocalKV(context:Context, key: String, value: String) {
        val sharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE);
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.commit()
    }
    open fun head_layout(){
        // Screen size in dp: pixels divided by density. Every size below is a fraction of these
        // values, and applyDimension with COMPLEX_UNIT_DIP turns it back into pixels. For example,
        // 1080 px at density 3 gives 360 dp, and the full width converts back to 1080 px.
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val decorView = window.decorView
        decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        // Every view is placed with addContentView on top of layout_line and positioned only by
        // its margins. Views added later draw above earlier ones.
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#00000000"))
        var lparamsTop = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            ,ViewGroup.LayoutParams.WRAP_CONTENT)
        lparamsTop.gravity = Gravity.LEFT
        lparamsTop.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        // The header strip spans the full width and 7% of the screen height.
        lparamsTop.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, lparamsTop)

        //back button
        var backBtn = ImageView(this)
        backBtn.setImageResource(R.drawable.back)
        backBtn.setOnClickListener {
            finish()
        }

        var leftTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.02).toFloat(), resources.displayMetrics).toInt()
        // Although gravity is LEFT, a left margin of 85% of the width puts the close button at the
        // right. On a 360 dp screen the margin is 306 dp and the button is 36 dp square (10% of
        // the width).
        var leftLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.85).toFloat(), resources.displayMetrics).toInt()
        var leftSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics).toInt()

        var lparams1 = FrameLayout.LayoutParams(leftSize, leftSize)
        lparams1.gravity = Gravity.LEFT
        lparams1.topMargin = leftTopMargin
        lparams1.leftMargin = leftLeftMargin

        head_bg.addView(backBtn, lparams1)

        //label
        var titleTv = TextView(this)
        titleTv.text = "VIP套餐购买"
        titleTv.setTextColor(Color.parseColor("#F0276A"))
        titleTv.gravity = Gravity.CENTER
        // The title text size is 5% of the width in sp, which is 18 on a 360 dp screen. The same
        // number is reused later as the left margin in dp for the buy button and the HTML text.
        var ftSize = (screenWidth * 0.05).toFloat()
        titleTv.textSize = ftSize
        var llparams1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        llparams1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.15).toFloat(), resources.displayMetrics).toInt()
        llparams1.leftMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, resources.displayMetrics).toInt()
        llparams1.gravity = Gravity.LEFT
        llparams1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        llparams1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        addContentView(titleTv, llparams1)

        //logo
        var logoImgView = ImageView(this)
        logoImgView.setBackgroundResource(R.drawable.logo)
        var lparams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)



        lparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight * 0.03).toFloat(), resources.displayMetrics).toInt()
        lparams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth * 0.4).toFloat(), resources.displayMetrics).toInt()
        lparams.gravity = Gravity.LEFT

        var sizeW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth * 0.2).toFloat(), resources.displayMetrics).toInt()
        lparams.width = sizeW
        lparams.height = sizeW

        addContentView(logoImgView, lparams)


        //label
        var tvLabel1 = TextView(this)
        tvLabel1.text = "全球VIP线路，可自由选择切换"
        tvLabel1.setTextColor(Color.parseColor("#020048"))
        tvLabel1.gravity = Gravity.CENTER
        var ft2Size = (screenWidth * 0.04).toFloat()
        tvLabel1.textSize = ft2Size
        var llparams2 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        llparams2.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.2).toFloat(), resources.displayMetrics).toInt()
        llparams2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth * 0.2).toFloat(), resources.displayMetrics).toInt()
        llparams2.gravity = Gravity.LEFT
        llparams2.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth * 0.6.toFloat(), resources.displayMetrics).toInt()
        llparams2.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        addContentView(tvLabel1, llparams2)

        //label2
        var tvLabel2 = TextView(this)
        tvLabel2.text = "所有线路不限速度，不限流量"
        tvLabel2.setTextColor(Color.parseColor("#020048"))
        tvLabel2.gravity = Gravity.CENTER
        var ft3Size = (screenWidth * 0.04).toFloat()
        tvLabel2.textSize = ft3Size

        var llparams3 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        llparams3.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.24).toFloat(), resources.displayMetrics).toInt()
        llparams3.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth * 0.2).toFloat(), resources.displayMetrics).toInt()
        llparams3.gravity = Gravity.LEFT
        llparams3.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth * 0.6.toFloat(), resources.displayMetrics).toInt()
        llparams3.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        addContentView(tvLabel2, llparams3)

        //buyVip
        buyVipBtn = TextView(this)
        buyVipBtn.text = "立即支付开通"
        buyVipBtn.setBackgroundColor(Color.parseColor("#F3A925"))
        buyVipBtn.setTextColor(Color.parseColor("#FFFFFF"))
        buyVipBtn.gravity = Gravity.CENTER
        var srftSize = (screenWidth * 0.055).toFloat()
        buyVipBtn.textSize =  srftSize

        var llparams4 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        llparams4.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.715).toFloat(), resources.displayMetrics).toInt()
        llparams4.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ftSize, resources.displayMetrics).toInt()
        llparams4.gravity = Gravity.LEFT
        // The button is 90% of the width with a left margin of ftSize. On a 360 dp screen that is
        // 18 + 324 + 18 = 360, so the button sits centred.
        llparams4.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ( screenWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
        llparams4.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(), resources.displayMetrics).toInt()

        val btnbgShape = GradientDrawable()
        // The radius is 3.5% of the height, half the button's 7% height, which gives fully rounded
        // ends.
        var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.035).toFloat(), resources.displayMetrics).toInt()
        btnbgShape.cornerRadius = radius.toFloat()
        btnbgShape.setColor(Color.parseColor("#F3A925"))
        buyVipBtn.background = btnbgShape
        buyVipBtn.setOnClickListener {
            Log.e("TAG", "buy vip...")
            doPay()
        }


        // The HTML description is read from preferences under api_vips_text. The plain text set
        // next is replaced by the parsed HTML below.
        var api_vips_text : String = CommUrlApi.getLocalKV(this, "api_vips_text")
        var htmlView1 = TextView(this)
        htmlView1.text = api_vips_text
        htmlView1.setTextColor(Color.parseColor("#020048"))
        htmlView1.textSize = (screenHeight * 0.018).toFloat()
        htmlView1.setSingleLine(false)
        htmlView1.setGravity(Gravity.LEFT)
        htmlView1.setLineSpacing((screenHeight * 0.01).toFloat(), 1F)
        var llparams5 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        // The grid starts at 30% of the height and is 0.86 × width tall, so this top margin of 35%
        // height + 0.86 width places the text just below the grid, leaving a gap of 5% of the
        // height.
        llparams5.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.35+ screenWidth * 0.86).toFloat(), resources.displayMetrics).toInt()
        llparams5.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ftSize, resources.displayMetrics).toInt()
        llparams5.gravity = Gravity.LEFT
        llparams5.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ( screenWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
        llparams5.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.12).toFloat(), resources.displayMetrics).toInt()
        // On API 24 and later the two-argument fromHtml with FROM_HTML_MODE_COMPACT is used. Older
        // devices fall back to the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlView1.text = Html.fromHtml(api_vips_text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            htmlView1.text = Html.fromHtml(api_vips_text)
        }

        addContentView(htmlView1, llparams5)
    }

    /**
     * Builds the single-column plan grid, 30% down the screen and 0.86 × width tall. Its adapter
     * is set later by ListTask.onPostExecute.
     */
    open fun list_layout()
    {
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // List
        vipGridView = GridView(this)
        vipGridView.setBackgroundColor(Color.parseColor("#00000000"))
        vipGridView.columnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        vipGridView.numColumns = 1
        // With one column and STRETCH_COLUMN_WIDTH, each plan row spans the full grid width.
        vipGridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        vipGridView.horizontalSpacing = 5
        vipGridView.verticalSpacing = 5

        var llparams5 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.MATCH_PARENT)
        llparams5.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenHeight * 0.30).toFloat(), resources.displayMetrics).toInt()
        llparams5.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        llparams5.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.86).toFloat(), resources.displayMetrics).toInt()
        addContentView(vipGridView, llparams5)

        // A tap does not only highlight a plan: selectItem stores the index and at once calls
        // doPay, which starts the purchase path.
        vipGridView.setOnItemClickListener { parent, viewItem, index, id ->
            selectItem(index)
        }
    }


    /**
     * Builds the full-screen dim overlay with a spinning icon and a label. It starts out GONE and
     * is toggled by showLoading and hideLoading, so this method must run before showLoading is
     * first called. It is added last so it covers everything built earlier.
     */
    open fun loading_layout()
    {
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // cover layer
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        // A clickable overlay takes the touches, so the grid and buttons beneath cannot be tapped
        // while it is shown.
        loading_node_bg.isClickable = true
        var llparamstop = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.MATCH_PARENT)
        llparamstop.gravity = Gravity.CENTER
        addContentView(loading_node_bg, llparamstop)

        // loading box
        var loadnode = FrameLayout(this)
        loadnode.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loadnode.isClickable = true
        loadnode.visibility = View.VISIBLE

        var loading_topMargin= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.0).toFloat(), resources.displayMetrics).toInt()

        var lparamsTop = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.MATCH_PARENT)
        lparamsTop.topMargin = loading_topMargin
        // The centred box is a square 24% of the screen width on each side.
        lparamsTop.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        lparamsTop.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        lparamsTop.gravity = Gravity.CENTER

        val btnbgShape = GradientDrawable()
        var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.02).toFloat(), resources.displayMetrics).toInt()
        btnbgShape.cornerRadius = radius.toFloat()
        btnbgShape.setColor(Color.parseColor("#000000"))

        loadnode.background = btnbgShape
        //bitmap
        var imgview = ImageView(this)
        imgview.setBackgroundResource(R.drawable.loading)

        var lparams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)

        lparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.0).toFloat(), resources.displayMetrics).toInt()
        lparams.gravity = Gravity.CENTER

        var size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        lparams.width = size
        lparams.height = size

        // Rotates around the image's own centre. Each turn takes 500 ms and repeats forever,
        // because the repeat count is INFINITE.
        var animation: android.view.animation.RotateAnimation = android.view.animation.RotateAnimation(
            0f,
            360f,
            android.view.animation.RotateAnimation.RELATIVE_TO_SELF,
            0.5f,
            android.view.animation.RotateAnimation.RELATIVE_TO_SELF,
            0.5f
        )
        //设置动画的持续时事件
        animation.setDuration(500)

        //保留最后的动画效果
        animation.setFillAfter(true)

        //设置动画的重复模式为正向重放
        animation.setRepeatMode(android.view.animation.Animation.RESTART)
        //设置动画无限循环
        animation.setRepeatCount(android.view.animation.Animation.INFINITE)



        imgview.startAnimation(animation)
        loadnode.addView(imgview, lparams)

        //label
        var labelView = TextView(this)
        labelView.text = "数据载入中..."
        labelView.setTextColor(Color.rgb(255, 255, 255))
        labelView.textSize = (screenHeight * 0.015).toFloat()
        labelView.gravity = Gravity.CENTER

        var lparams1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        // The label's top margin of 9.5% of the width pushes it below the centred spinner inside
        // the box.
        lparams1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(screenWidth * 0.095).toFloat(), resources.displayMetrics).toInt()
        lparams1.gravity = Gravity.CENTER
        lparams1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth * 0.25.toFloat(), resources.displayMetrics).toInt()
        lparams1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.10).toFloat(), resources.displayMetrics).toInt()
        loadnode.addView(labelView, lparams1)

        loading_node_bg.addView(loadnode, lparamsTop)
    }

    /**
     * Opens the apiurl of the plan at _position through CommUrlApi.build_url with no extra
     * parameters, then passes the result to CommUrlApi.openUrl.
     */
    open fun openWebRetry() {
        var api = itemList.get(_position)
        CommUrlApi.openUrl(this, CommUrlApi.build_url(this, api.apiurl, ""))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("TAG", "requestCode : $requestCode, resultCode : $resultCode")
        if(requestCode==10086){
            if(requestCode !=0){ // open browser
                openWebRetry()
            }else{
                CommUrlApi.build_alert2(this, "支付提示","是否已完成订单支付?","未支付", "支付完成", {}, {
                    CommUrlApi.InfoTask().execute(this)
                    finish()
                })
            }
        }
        else{
            if(requestCode == 10087){
                showLoading()
                ListTask().execute(this)
            }
            else if(requestCode ==10088){
                CommUrlApi.build_alert2(this, "支付提示","是否已完成订单支付?","未支付", "支付完成", {}, {
                    CommUrlApi.InfoTask().execute(this)
                    finish()
                })
            }
        }
    }
    /**
     * Makes the overlay visible. Each async path below ends in hideLoading, or hands off to a step
     * that does.
     */
    fun showLoading()
    {
        loading = 1
        loading_node_bg.visibility = View.VISIBLE
        Log.e("TAG", "VipTask showLoading")
    }
    fun hideLoading()
    {
        loading = 0
        loading_node_bg.visibility = View.GONE
        Log.e("TAG", "VipTask hideLoading")
    }
    /**
     * Loads the plan list off the main thread. The activity is passed as the single execute
     * argument and cast back in doInBackground.
     */
    class ListTask() : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        lateinit var _this: VipActivity
        var items: ArrayList<VipItem>? = null

        override fun onPreExecute() {

        }

        fun getLocalKV(context:Context, key:String):String{
            val sharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE);
            return sharedPreferences.getString(key, "").toString()
        }
        fun setLocalKV(context:Context, key:String, value:String){
            val sharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE);
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.commit()
        }

        fun getVipList(context: Context):String{
            // The list URL is stored under api_vips. When it is empty this returns "" and leaves
            // items null, so onPostExecute keeps itemList as it is.
            var _api = CommUrlApi.getLocalKV(context, "api_vips")
            Log.e("TAG", "_api:" + _api)
            if(_api ==""){
                return ""
            }
            // The list is cleared before fetching, so a failed reload leaves the screen with no
            // plans rather than stale ones.
            // The clear and the refill happen in onPostExecute, on the main thread that the grid
            // reads from.
            items = ArrayList()
            // An empty response, or a JSON parse failure, returns with items still an empty list,
            // so onPostExecute empties the grid.
            var _html = CommUrlApi.getAction(context, _api)

            if (_html.length > 0) {
                try {
                    jsonObj = JSONObject(_html)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // When result is missing or is not an array, no plans are added and the adapter is
                // not rebuilt.
                if(jsonObj.optJSONArray("result") != null) {
                    var itemsOb = jsonObj.get("result") as JSONArray
                    // The range 0..length-1 is empty when the array has no entries.
                    for(index in 0..itemsOb.length()-1) {
                        var item = itemsOb.get(index) as JSONObject
                        var obj :VipItem  = VipItem()
                        obj.typeindex = 0
                        if(item.has("id")) {
                            // Numbers are read through toString().toInt(), so both 5 and "5"
                            // parse. A value that is not an integer throws NumberFormatException,
                            // which this method does not catch.
                            obj.id = item.get("id").toString().toInt()
                        }

                        if(item.has("apiurl")) {
                            obj.apiurl = item.get("apiurl").toString()
                        }
                        if(item.has("enable")) {
                            obj.enable = item.get("enable").toString().toInt()
                        }
                        if(item.has("enable_desc")) {
                            obj.enable_desc = item.get("enable_desc").toString()
                        }
                        if(item.has("level")) {
                            obj.level = item.get("level").toString().toInt()
                        }

                        // Unlike the fields above, ps is read without a has check, so every result
                        // entry must carry a ps object.
                        var psObj = item.get("ps") as JSONObject
                        if(psObj.has("title")) {
                            obj.name = psObj.get("title").toString()
                        }
                        if(psObj.has("isprom")) {
                            obj.isprom = psObj.get("isprom").toString().toInt()
                        }
                        if(psObj.has("issale")) {
                            obj.insale = psObj.get("issale").toString().toInt()
                        }
                        if(psObj.has("sale_left")) {
                            obj.insale_left = psObj.get("sale_left").toString().toInt()
                            // The sale fields are stored multiplied by 100. For example, a
                            // sale_left of 36 is kept as 3600.
                            obj.insale_left *=  100
                        }
                        if(psObj.has("sale_time")) {
                            obj.sale_time = psObj.get("sale_time").toString().toInt()
                            obj.sale_time *=  100
                        }
                        if(psObj.has("price")) {
                            obj.sale_price = psObj.get("price").toString().toInt()
                        }

                        if(psObj.has("product")) {
                            // product becomes the plan's sku. querySkuDetails uses it as the Play
                            // product id, and GrantUnhandledToServer matches purchases against it.
                            obj.sku = psObj.get("product").toString()
                        }

                        if(psObj.has("symbol")) {
                            obj.symbol = psObj.get("symbol").toString()
                        }
                        if(psObj.has("o_price")) {
                            obj.old_price = psObj.get("o_price").toString().toInt()
                        }

                        if(psObj.has("mid_desc")) {
                            obj.mid_desc = psObj.get("mid_desc").toString()
                        }
                        if(psObj.has("right_desc")) {
                            obj.right_desc = psObj.get("right_desc").toString()
                        }

                        // selectIndex ends at the last plan whose issale is 1. For flags [0, 1, 1]
                        // it becomes 2. If no plan is on sale, it keeps its earlier value, which
                        // is 0 at first.
                        if(obj.insale ==1)
                            _this.selectIndex = index
                        items!!.add(obj)
                    }
                    // The new adapter wraps _this.itemList, the same list onPostExecute refills,
                    // so it shows the plans once they are copied in.
                    _this.vipAdapter = VipAdapter(context, com.lordalio.network.R.layout.grid_item, _this.itemList)
                    _this.vipAdapter!!.defaultIndex = _this.selectIndex
                }
            }
            return _html
        }

        /**
         * This runs on a worker thread, so getVipList collects the plans in items, and onPostExecute
         * moves them into _this.itemList, which the grid may be reading.
         */
        override fun doInBackground(vararg params: Context?): String {
            context = params[0] as Context
            _this = context as VipActivity
            return getVipList(context)
        }

        override fun onPostExecute(result: String) {
            Log.e("TAG", "VipTask onPostExecute "+ _this.selectIndex)
            // items is null only when no list URL was stored. In that case the current plans stay.
            items?.let { _this.itemList.clear(); _this.itemList.addAll(it) }
            // The adapter set here is either the empty one from onCreate or the one getVipList
            // built.
            _this.vipGridView.setAdapter(_this.vipAdapter)
            _this.vipAdapter.notifyDataSetChanged()
            // Billing connects only after itemList is filled, because queryPurchases leads to
            // GrantUnhandledToServer, which matches purchases against the plans.
            _this.connectToBilling()
            _this.hideLoading()
        }
    }

    fun selectItem(index: Int)
    {
        selectIndex = index
        doPay()
    }

    /**
     * Starts a new purchase of the plan at selectIndex. TicketTask calls it only when no purchases
     * are pending.
     */
    fun startGooglePay(){
        Log.e("TAG", "startGooglePay....")
        var sku = itemList.get(selectIndex).sku
        querySkuDetails(sku)
    }


    /**
     * The result of startConnection arrives in onBillingSetupFinished. A client that is already
     * ready is left as it is.
     */
    fun connectToBilling() {
        if(!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.e("TAG", "onBillingSetupFinished...." + billingResult.debugMessage)
        // Only OK leads to the purchase query. Other codes are only logged.
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            // BillingClient ready...
            queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
        // BillingClient disconnect
        billingClient.startConnection(this)
    }
    fun queryPurchases()
    {
        var _this = this
        // Queries one-time products. handlePurchase keeps only purchased, unacknowledged ones, and
        // if any are queued they go to the server through GrantUnhandledToServer.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
            PurchasesResponseListener { billingResult, purchases ->
                for (purchase in purchases) {
                    _this.handlePurchase(purchase)
                }
                if(_this._purchases.size!=0){
                    _this.GrantUnhandledToServer()
                }
            }
        )
    }

    override fun onSkuDetailsResponse(p0: BillingResult, skus: MutableList<SkuDetails>?) {
        TODO("not implemented")
    }

    /**
     * Looks up one INAPP product by id and, when at least one result comes back, launches the
     * billing flow for the first result. A failed feature check or an empty result hides the
     * overlay and shows a message. View work inside the callback is posted with runOnUiThread.
     */
    fun querySkuDetails(sku: String)
    {
        Log.e("TAG", "querySkuDetails...."+ sku)
        val skuProduct = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        var params = QueryProductDetailsParams.newBuilder().setProductList(skuProduct)

        // The feature check on the given string must return OK. Otherwise a toast appears, the
        // overlay hides and no query is made.
        var res = billingClient.isFeatureSupported("fff")
        if(res.responseCode != BillingClient.BillingResponseCode.OK){
            Toast.makeText(_this, "查询商品信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
            hideLoading()
            return
        }

        params.let {
            var _this = this
            billingClient.queryProductDetailsAsync(it.build()) { billingResult, skuDetailsList ->
                // Process the result
                Log.e("TAG", "msg = " + billingResult.debugMessage + "   skuDetailsList = " + skuDetailsList.productDetailsList.size)
                if(skuDetailsList.productDetailsList.size>0){
                    var flowParam = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetailsList.productDetailsList[0])
                                .build()
                        )
                    ).build()
                    // OK means the purchase screen opened. The outcome then arrives in
                    // onPurchasesUpdated, and the overlay stays up until then.
                    var responseCode = billingClient.launchBillingFlow(_this, flowParam);
                    if(responseCode.responseCode != BillingClient.BillingResponseCode.OK){
                        _this.runOnUiThread {
                            _this._this.hideLoading()
                            CommUrlApi.build_alert(_this._this, "提示", responseCode.debugMessage, "确定"){

                            }
                        }
                    }
                }
                else {
                    Log.e("TAG", "querySkuDetails fail")
                    try {
                        _this.runOnUiThread {
                            Log.e("TAG", "querySkuDetails fail 00")
                            _this._this.hideLoading()
                            Log.e("TAG", "querySkuDetails fail 01")
                            CommUrlApi.build_alert(_this._this, "提示", "查询商品信息失败，请稍后重试", "确定"){

                            }
                        }
                    }catch ( e: Exception){
                        Log.e("TAG", "querySkuDetails fail exception:" + e.message)
                    }
                    Log.e("TAG", "querySkuDetails fail 11")
                }
            }
        }
    }// querySkuDetails

    /**
     * Shows the overlay and sends the front purchase in _purchases to the server through
     * ConsumeTask.
     */
    fun GrantToServer()
    {
        showLoading()
        ConsumeTask().execute(this)
    }
    /**
     * Points selectIndex at the plan whose sku equals the first product id of the front purchase;
     * the last match wins, and no match leaves it unchanged. TicketTask then finds _purchases
     * non-empty and runs ConsumeTask instead of starting a new billing flow.
     */
    fun GrantUnhandledToServer(){
        if(_purchases.size>0) {
            showLoading()
            val purchase = _purchases.get(0)
            for((i, n) in itemList.withIndex()){
                if(n.sku == purchase.skus.get(0))
                    selectIndex = i
            }
            TicketTask().execute(this)
        }
    }
    /**
     * Creates a server order for the plan at selectIndex, with the overlay shown.
     */
    fun ServerTicketCreate(){
        showLoading()
        TicketTask().execute(this)
    }
    /**
     * Only PURCHASED purchases that are not acknowledged are queued. Purchases in other states,
     * such as pending, are not added here.
     */
    fun handlePurchase(purchase: Purchase) {
        // purchase object to recognise a successful purchase.
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
            if (!purchase.isAcknowledged) {
                Log.e("TAG", purchase.toString())
                _purchases.add(purchase)
            }
        }
    }
    /**
     * On OK, new purchases are queued and, if any qualify, sent to the server. A user cancel and
     * every other error code just hide the overlay.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.e("TAG", "onPurchasesUpdated")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
            if(_purchases.size != 0) {
                GrantToServer()
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            hideLoading()
        } else {
            // Handle any other error codes.
            hideLoading()
        }
    }
    /**
     * Gates a purchase in three steps. A logged-out user is offered the login screen with request
     * code 10087. A plan with a non-empty enable_desc shows that text and creates an order on OK
     * only when enable is 1. Otherwise an order is created at once.
     */
    fun doPay()
    {
        Log.e("TAG", "doPay....")
        _position = selectIndex
        var item = itemList.get(_position)

        var _this : BaseActivity = this

        // Each flag is 1 when that URL scheme can be opened. For example, when only the first
        // scheme is available the string is "&weixin=1&alipay=0".
        var param = "&weixin=" + (if(CommUrlApi.canOpenUrl(this, "weixin://")) 1 else 0).toString() +
                "&alipay=" + (if(CommUrlApi.canOpenUrl(this, "alipay://")) 1 else  0).toString()

        if(!(CommUrlApi.isLogin(this))) {
            CommUrlApi.build_alert2(this, "提示", "需要登录后才能购买", "取消", "立即登录",{
                return@build_alert2
            }, {
                var _intent : Intent =  Intent(_this, LoginActivity::class.java)
                _this.startActivityForResult(_intent, 10087)
            })
        }
        // wait enable
        else if(item.enable_desc!="") {
            CommUrlApi.build_alert(_this, "提示", item.enable_desc, "确定"){
                if(item.enable ==1){
                    ServerTicketCreate()
                }
            }
        }
        else{
            // This url feeds only the log line below. The order request in TicketTask uses the
            // plan's apiurl on its own.
            var url = CommUrlApi.build_url(_this, item.apiurl, param)
            Log.e ("TAG",url)
            ServerTicketCreate()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view builders run first so the overlay exists before showLoading, and itemList is
        // created before the adapter that wraps it.
        setContentView(R.layout.layout_line)

        head_layout()
        list_layout()
        loading_layout()

        itemList = ArrayList<VipItem>(0)
        // An empty grid until ListTask has plans, so a load that brings none still shows.
        vipAdapter = VipAdapter(this, R.layout.grid_item, itemList)
        _purchases = ArrayList<Purchase>()
        try {

            showLoading()
            // The client must be built before ListTask starts, because ListTask.onPostExecute
            // calls connectToBilling, which reads the lateinit billingClient. Pending purchases
            // are enabled for one-time products, and the service reconnects on its own.
            billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build())
                .enableAutoServiceReconnection()
                .build()

            ListTask().execute(this)
         } catch ( e: Exception) {
            e.printStackTrace()
         }
    }
    /**
     * Reports the front purchase to the server and, once the server accepts it, consumes it
     * through billing. It repeats through GrantToServer until _purchases is empty.
     */
    class ConsumeTask: AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: VipActivity
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {

        }
        fun doAction(context: Context):String {
            var notify = CommUrlApi.getLocalKV(context, "googlenotify")
            // Always reads element 0. Callers start this task only when _purchases is non-empty.
            var purchase = _this._purchases[0]
            var packname = purchase.skus[0]
            // The sku is appended to the notify URL that TicketTask stored under googlenotify. For
            // example, a notify of "n?a=1" and sku X give "n?a=1&sku=X".
            var url = notify + "&sku=" + packname
            var param : String = "token=" + purchase.purchaseToken
            var _html = CommUrlApi.postContents(_this, url, param)
            Log.e("TAG", _html)
            return _html
        }
        override fun doInBackground(vararg params: Context?): String {
            context = params[0] as Context
            _this = context as VipActivity
            return doAction(context)
        }

        override fun onPostExecute(result: String) {
            Log.e("TAG", "ConsumeTask onPostExecute "+ _this.selectIndex)
            var showText = "支付订单校验失败，与服务器通信中断，请检查网络后重试，若充值未到账，请联系客服人工处理"
            _this.hideLoading()
            if(result.length>0) {
                try {
                    var jObj = JSONObject(result)
                    // code is compared as a string, so both 0 and "0" count as success.
                    if(jObj.has("code") && jObj.get("code").toString()=="0") {
                        var _purchase = _this._purchases.get(0)
                        // The overlay hidden above is shown again while the consume call runs.
                        _this.showLoading()
                        var consumParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(_purchase.purchaseToken)
                            .build()
                        _this.billingClient.consumeAsync(consumParams) { billingResult, outToken ->
                            val responseCode = billingResult.responseCode

                            // The front purchase is removed whatever the consume response code is,
                            // so the loop always moves on to the next purchase.
                            _this._purchases.removeAt(0)
                            if(_this._purchases.size==0){
                                if(jObj.has("msg")) {
                                    var msg = jObj.get("msg").toString()
                                    CommUrlApi.build_alert(_this, "支付提示", msg,"OK"){

                                    }
                                }

                                _this.hideLoading()
                            }
                            else{
                                // More purchases remain, so the next one is reported and consumed
                                // the same way.
                                _this.GrantToServer()
                            }
                        }
                    }
                    else {
                        // A non-zero code shows the server's msg when present, or the default text
                        // otherwise.
                        if(jObj.has("msg")) {
                            var msg = jObj.get("msg").toString()
                            showText = msg
                        }
                        CommUrlApi.build_alert(_this, "支付提示", showText, "OK"){

                        }
                        _this.hideLoading()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Retry runs GrantToServer again, which posts the same front purchase once
                    // more.
                    CommUrlApi.build_alert2(_this, "支付提示", showText, "取消", "重试", {

                    }, {
                          _this.GrantToServer()
                    })
                    _this.hideLoading()
                }
            }else{

                _this.hideLoading()
            }
        } // end onPostExecute
    }
    /**
     * Requests a new order from the selected plan's apiurl. A success that carries a notify URL
     * leads either to a new billing flow or to ConsumeTask, and it returns early so the overlay
     * stays up for that step.
     */
    class TicketTask: AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: VipActivity
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {

        }
        fun doAction(context: Context):String {
            // The plan is read at whatever selectIndex holds when the worker runs.
            var item = _this.itemList[_this.selectIndex]
            var _html = CommUrlApi.getAction(_this, item.apiurl)
            Log.e("TAG", _html)
            return _html
        }
        override fun doInBackground(vararg params: Context?): String {
            context = params[0] as Context
            _this = context as VipActivity
            return doAction(context)
        }

        override fun onPostExecute(result: String) {
            var ret = result.length
            var showText = "支付订单生成失败，与服务器通信中断，请检查网络后重试，若充值未到账，请联系客服人工处理"
            if(ret>0) {
                try {
                    var jObj = JSONObject(result)
                    // A code of 0 without a notify field falls through to hideLoading with no
                    // message.
                    if(jObj.has("code") && jObj.get("code").toString()=="0") {
                        if(jObj.has("notify")) {
                            // next action
                            _this.orderno = jObj.get("orderno").toString()
                            if(jObj.has("msg")) {
                                var msg = jObj.get("msg").toString()
                                Toast.makeText(_this, msg,Toast.LENGTH_SHORT).show();
                            }

                            // ConsumeTask later reads this notify URL back under the same key.
                            CommUrlApi.setLocalKV(context, "googlenotify", jObj.get("notify").toString())
                            // An empty queue means this is a fresh purchase. Otherwise the order
                            // covers a pending purchase, which is verified directly.
                            if(_this._purchases.size==0)
                                _this.startGooglePay()
                            else
                                ConsumeTask().execute(_this)
                            // Returning here skips the hideLoading at the end, so the overlay
                            // stays until the billing or consume step hides it.
                            return
                        }
                    }
                    else {
                        if(jObj.has("msg")) {
                            var msg = jObj.get("msg").toString()
                            showText = msg
                        }
                        CommUrlApi.build_alert(_this, "支付提示", showText,"OK"){

                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CommUrlApi.build_alert(_this, "支付提示", showText,"OK"){

                    }
                }

            } else {
                CommUrlApi.build_alert(_this, "支付提示", showText, "OK"){

                }
            }
            // Every path that did not hand off ends here with the overlay hidden.
            _this.hideLoading()
        }// end onPostExecute
    }//TicketTask{}
}//class VipActivity
