/*
 * Builds, entirely in code, a screen that lists lines as group rows with child rows and lets the
 * user switch to one of them. onCreate adds a header, a ListView and a loading overlay, then
 * starts NodeListTask. That task reads the "api_lines" key from the "com.lordalio.network"
 * preferences, passes it to CommUrlApi.getAction and flattens the returned JSON groups and
 * children into LineItem rows for lineAdapter. Tapping a group row expands or collapses it, and
 * tapping a child row stores the choice and runs SwitchNodeTask, which closes the activity when
 * CommUrlApi.getNode returns a non-empty string. Coming back from the login or VIP screen (request
 * code 10087) reloads the list.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lordalio.network.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The two task classes are nested but not inner, so they reach this activity by casting the
 * Context passed to execute; that is also why lineAdapter is not private.
 */
class LineActivity : BaseActivity() {
    /**
     * Full-screen dimmed overlay shown while a task runs; it is clickable, so touches do not reach
     * the list beneath it.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var head_bg: FrameLayout
    private lateinit var nodeList : ListView
    /**
     * Zero-height marker pinned to the bottom of the content area; updateList measures how far the
     * list's bottom falls short of it.
     */
    private lateinit var bottom_line: TextView
    /**
     * Created in head_layout but attached to nodeList only in updateUI, so the ListView has no
     * adapter until the first NodeListTask completes.
     */
    lateinit var lineAdapter : LineAdapter

    /**
     * Reads from the app's private "com.lordalio.network" preferences; a missing key yields ""
     * because that is the default passed to getString. NodeListTask carries its own copies of both
     * helpers that use the same file.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sp: SharedPreferences =context.getSharedPreferences("com.lordalio.network", MODE_PRIVATE)
        var str = sp.getString(key,"").toString()
        return str;
    }
    /**
     * commit writes synchronously and its boolean result is ignored; the click handler calls this
     * on the main thread, so the keys are written before SwitchNodeTask starts.
     */
    fun setLocalKV(context: Context, key: String, value: String){
        val sp: SharedPreferences =context.getSharedPreferences("com.lordalio.network", MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key,value)
        editor.commit();
    }

    /**
     * Builds the header strip over the top 7% of the screen height, with a back arrow at the
     * right, a bold title and a one-line description, then creates lineAdapter with an empty list.
     */
    fun head_layout(){
        val context = this
        val dm = resources.displayMetrics
        val density = dm.density // 屏幕密度（0.75 / 1.0 / 1.5）
        // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        val screenWidth = (dm.widthPixels / density) // 屏幕宽度(dp)
        val screenHeight = (dm.heightPixels / density) // 屏幕高度(dp)
        window.decorView.setBackgroundColor(Color.parseColor("#FEFEFE"))
        head_bg = FrameLayout(this)
        val head_bg_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        head_bg_lp.gravity = Gravity.LEFT
        // Sizes are worked out in dp and turned back into pixels by applyDimension; on a 1080 px
        // wide screen at density 3, screenWidth is 360 dp and this width comes back as 1080 px.
        head_bg_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), resources.displayMetrics).toInt()
        head_bg_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg,head_bg_lp)

        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        // The arrow only finishes the activity; no result is set.
        back.setOnClickListener {view ->
            finish()
        }
        val back_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        back_lp.gravity = Gravity.LEFT
        back_lp.topMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.02).toFloat(), resources.displayMetrics).toInt()
        // A left margin of 85% plus a width of 10% leaves a 5% gap on the right; at 360 dp wide
        // the icon is 36 dp square and starts at 306 dp.
        back_lp.leftMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.85).toFloat(), resources.displayMetrics).toInt()
        back_lp.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.1).toFloat(), resources.displayMetrics).toInt()
        back_lp.height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.1).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(back,back_lp)

        val title: TextView = TextView(this)
        title.text = "VIP专线"
        title.setTextColor(Color.parseColor("#020048"))
        title.gravity = Gravity.CENTER
        // setTextSize with one argument takes scaled pixels, so at 360 dp wide the title is 18 sp.
        title.setTextSize((screenWidth*0.05).toFloat());
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        val title_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        title_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.01).toFloat(), resources.displayMetrics).toInt()
        title_lp.leftMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.35).toFloat(), resources.displayMetrics).toInt()
        title_lp.gravity = Gravity.LEFT
        title_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        title_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(title,title_lp)

        val title_desc: TextView = TextView(this)
        title_desc.text = "可根据自己的网络选择加速节点+"
        title_desc.setSingleLine(true);
        title_desc.setEllipsize(TextUtils.TruncateAt.END)
        title_desc.setTextColor(Color.parseColor("#020048"))
        title_desc.setTextSize((screenWidth*0.035).toFloat());
        title_desc.gravity = Gravity.CENTER
        val title_desc_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        title_desc_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.04).toFloat(), resources.displayMetrics).toInt()
        title_desc_lp.leftMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.16).toFloat(), resources.displayMetrics).toInt()
        title_desc_lp.gravity = Gravity.LEFT
        title_desc_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.68).toFloat(), resources.displayMetrics).toInt()
        title_desc_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.03).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(title_desc,title_desc_lp)
        // Must exist before NodeListTask.onPostExecute fills it; onCreate calls this method before
        // starting the task.
        lineAdapter = LineAdapter(context)

        // 绑定 数据源
        val nodeList = ArrayList<LineItem>(0)
        lineAdapter.setList(nodeList)
    }

    /**
     * The login and VIP screens are both started with 10087, so the list is fetched again after
     * either closes, whatever resultCode is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode ==10087) {
            showLoading()
            NodeListTask().execute(this)
        }
    }

    /**
     * Adds the bottom marker and the ListView under the header, and installs the row click logic.
     */
    fun list_layout(){
        val context = this
        val dm = resources.displayMetrics
        val density = dm.density // 屏幕密度（0.75 / 1.0 / 1.5）
        // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        val screenWidth = (dm.widthPixels / density) // 屏幕宽度(dp)
        val screenHeight = (dm.heightPixels / density) // 屏幕高度(dp)

        bottom_line = TextView(this)
        val bottom_line_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Gravity BOTTOM with a height of 0 places the marker exactly on the bottom edge of the
        // content area.
        bottom_line_lp.gravity = Gravity.BOTTOM
        bottom_line_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), resources.displayMetrics).toInt()
        bottom_line_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        addContentView(bottom_line,bottom_line_lp)

        nodeList = ListView(this)
        nodeList.setFooterDividersEnabled(true)
        nodeList.dividerHeight = 1
        nodeList.setBackgroundColor(Color.parseColor("#FFFFFF"))

        val navigationBarHeightResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val navigationBarHeightDp = resources.getDimensionPixelSize(navigationBarHeightResId) / resources.displayMetrics.density
        // The status bar height is turned from pixels into dp so it can be subtracted from the dp
        // screen height below.
        val statusBarHeightDp = resources.getDimensionPixelSize(statusBarHeightId) / resources.displayMetrics.density

        val helper_lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        helper_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.07).toFloat(), resources.displayMetrics).toInt()
        helper_lp.gravity = Gravity.TOP
        helper_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), resources.displayMetrics).toInt()
        // With an 800 dp tall screen and a 24 dp status bar, the top margin is 56 dp and the
        // height is 744 - 24 = 720 dp; updateList later grows this if a gap remains.
        helper_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.93-(statusBarHeightDp)).toFloat(), resources.displayMetrics).toInt()
        addContentView(nodeList,helper_lp)
        // Every row, group headers included, first passes the login check; then rows without
        // children go through the VIP check and the node switch, while rows with children toggle
        // between expanded and collapsed.
        nodeList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = nodeList.getItemAtPosition(position) as LineItem
            val act = this
            // When not logged in, the alert offers LoginActivity; onActivityResult reloads the
            // list afterwards.
            if(!CommUrlApi.isLogin(context)){
                CommUrlApi.build_alert2(act,"提示", item.enable_desc,"取消","立即登录",
                    cancel= {
                    },ok={
                        val intent = Intent(act, LoginActivity :: class.java)
                        act.startActivityForResult(intent,10087)
                    })
                return@OnItemClickListener
            }
            // Child rows are built with empty childs in getNodeList. A group whose "data" array is
            // empty also lands here, and because groups are created with enable 0 it gets the VIP
            // prompt.
            if(item.childs.isEmpty()){
                // Only child rows read "enable" from the response; 0 blocks the switch and offers
                // VipActivity under the same request code 10087.
                if(item.enable ==0){
                    CommUrlApi.build_alert2(act,"提示", item.enable_desc,"取消","开通VIP",
                        cancel= {
                        },ok={
                            val intent = Intent(act, VipActivity :: class.java)
                            act.startActivityForResult(intent,10087)
                        })
                    return@OnItemClickListener
                }
                // The selection is saved before SwitchNodeTask starts. CommUrlApi.getNode is
                // expected to read these keys from the same "com.lordalio.network" preferences
                // file.
                this.setLocalKV(context,"area_id",item.id.toString())
                this.setLocalKV(context,"area_name",item.cname)
                this.setLocalKV(context,"country_id",item.cid.toString())
                // The overlay covers the list, so further taps are blocked until
                // SwitchNodeTask.onPostExecute hides it.
                showLoading()
                SwitchNodeTask().execute(this)
                return@OnItemClickListener
            }
            // Expansion state lives on the LineItem itself, 0 collapsed and 1 expanded; groups
            // with open 1 start at 1 from getNodeList.
            if(item.state==0){
                val listAdapter = nodeList.adapter as LineAdapter
                item.state =1
                // Children are inserted right after their header in order; a header at position 2
                // with 3 children passes positions 3, 4 and 5 to addData.
                for(i in 0..item.childs.size-1){
                    listAdapter.addData(position+i+1,item.childs[i])
                }
                listAdapter.notifyDataSetChanged()
            }else{
                val listAdapter = nodeList.adapter as LineAdapter
                item.state =0
                // Collapsing passes the group's cid to delData; every child copied that same cid
                // in getNodeList, and the header's own cid equals its id.
                listAdapter.delData(item.cid)
                listAdapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * Builds the loading overlay, hidden at first, with a black rounded box centred in it whose
     * sides are 24% of the screen width and which holds a spinning icon.
     */
    fun loading_layout(){
        val context = this
        val dm = resources.displayMetrics
        val density = dm.density // 屏幕密度（0.75 / 1.0 / 1.5）
        // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        val screenWidth = (dm.widthPixels / density) // 屏幕宽度(dp)
        val screenHeight = (dm.heightPixels / density) // 屏幕高度(dp)

        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        // Starts hidden; showLoading and hideLoading only toggle this visibility.
        loading_node_bg.visibility = View.GONE
        loading_node_bg.isClickable = true;

        val loading_node_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_node_lp.gravity = Gravity.CENTER
        addContentView(loading_node_bg,loading_node_lp)

        val loading_node = FrameLayout(this)
        loading_node.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node.isClickable = true;
        loading_node.visibility = View.VISIBLE
        val loading_node_lp1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        loading_node_lp1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        loading_node_lp1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.24).toFloat(), resources.displayMetrics).toInt()
        loading_node_lp1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.24).toFloat(), resources.displayMetrics).toInt()
        loading_node_lp1.gravity = Gravity.CENTER
        val loading_node_g1 = GradientDrawable()
        // Corner radius is 2% of the screen width, e.g. 7.2 dp at 360 dp wide, rounded to whole
        // pixels before it is converted back to float.
        loading_node_g1.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        loading_node_g1.setColor(Color.parseColor("#000000"))
        // The GradientDrawable replaces the translucent colour set above as the box's background.
        loading_node.setBackground(loading_node_g1)

        val load_icon = ImageView(this)
        load_icon.setBackgroundResource(R.drawable.loading)
        val load_icon_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        load_icon_lp.topMargin =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        load_icon_lp.gravity = Gravity.CENTER
        load_icon_lp.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.1).toFloat(), resources.displayMetrics).toInt()
        load_icon_lp.height =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.1).toFloat(), resources.displayMetrics).toInt()
        /****动画*/
        val rotateAnim = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        // One full turn every 500 ms around the icon's centre, restarting forever.
        rotateAnim.duration = 500
        rotateAnim.fillAfter = true
        rotateAnim.repeatMode =Animation.RESTART
        rotateAnim.repeatCount =Animation.INFINITE
        load_icon.startAnimation(rotateAnim)
        /***动画结束*/
        loading_node.addView(load_icon,load_icon_lp)

        val load_tips: TextView = TextView(this)
        load_tips.text = "数据载入中..."
        load_tips.setTextColor(Color.rgb(255,255,255))
        load_tips.setTextSize((screenHeight*0.015).toFloat());
        load_tips.gravity = Gravity.CENTER
        val title_lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        title_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.095).toFloat(), resources.displayMetrics).toInt()
        title_lp.gravity = Gravity.CENTER
        title_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.25).toFloat(), resources.displayMetrics).toInt()
        title_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth*0.1).toFloat(), resources.displayMetrics).toInt()
        loading_node_bg.addView(loading_node,loading_node_lp1)
    }

    /**
     * loading_node_bg is lateinit, so this must not be called before loading_layout has run.
     */
    fun showLoading(){
        loading_node_bg.visibility = View.VISIBLE
    }
    fun hideLoading(){
        loading_node_bg.visibility = View.GONE
    }

    fun showLines(line_str:String){
    }

    /**
     * NodeListTask.onPostExecute calls this whether or not a list was loaded; assigning the
     * adapter here is what attaches it the first time, and it also hides the overlay.
     */
    fun updateUI(){
        nodeList.adapter = lineAdapter ;// 绑定适配器
        val adapter = nodeList.adapter as LineAdapter
        Log.e("TAG","setAdapter..."+ nodeList.adapter.count)
        lineAdapter.notifyDataSetChanged()
        hideLoading()
        // Runs after the adapter is bound, so the measurement sees the list with its current
        // layout parameters.
        updateList()
    }

    /**
     * Stretches the ListView so its bottom meets bottom_line. Both views are added by
     * addContentView to the same parent, so their getBottom values share coordinates. If the views
     * have not been laid out yet, both bottoms are 0 and nothing changes; a list already reaching
     * or passing the marker also stays as it is.
     */
    fun updateList(){
        val dm = resources.displayMetrics
        val density = dm.density // 屏幕密度（0.75 / 1.0 / 1.5）
        // 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
        val screenWidth = (dm.widthPixels / density) // 屏幕宽度(dp)
        val screenHeight = (dm.heightPixels / density) // 屏幕高度(dp)
        val location1 = IntArray(2)
        // The screen locations here only feed the log lines below.
        bottom_line.getLocationOnScreen(location1)

        val location2 = IntArray(2)
        nodeList.getLocationOnScreen(location2)

        Log.e("TAG", "list_layout: "+location1[1]+" , "+location2[1])
        Log.e("TAG", "list_layout: "+bottom_line.getBottom()+" , "+ nodeList.getBottom())
        // 比较 bottom_line 的底部 y 坐标和 listview 的底部 y 坐标
        val navigationBarHeightResId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val navigationBarHeightDp = resources.getDimensionPixelSize(navigationBarHeightResId) / resources.displayMetrics.density
        val statusBarHeightDp = resources.getDimensionPixelSize(statusBarHeightId) / resources.displayMetrics.density

        // Gap in dp: at density 3, a marker bottom of 2340 px and a list bottom of 2190 px give
        // (2340 - 2190) / 3 = 50 dp.
        val height = (bottom_line.getBottom() - nodeList.getBottom()) / resources.displayMetrics.density;
        var factor =  height;
        if (factor > 0) {
            val helper_lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            helper_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.07).toFloat(), resources.displayMetrics).toInt()
            helper_lp.gravity = Gravity.TOP
            helper_lp.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(), resources.displayMetrics).toInt()
            // Same parameters as list_layout, with the gap added to the height; in the example
            // above, 720 dp becomes 770 dp.
            helper_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight*0.93-(statusBarHeightDp)+factor).toFloat(), resources.displayMetrics).toInt()
            nodeList.layoutParams = helper_lp
        }

    }

    /**
     * Loads and flattens the line list off the main thread; it must be executed with the
     * LineActivity itself as its only argument.
     */
    class NodeListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: LineActivity

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg ctx: Context): String {
            this.context = ctx[0];
            // Any Context other than a LineActivity makes this cast throw ClassCastException.
            _this = this.context as LineActivity;
            return getNodeList(this.context);
        }



        override fun onPostExecute(result: String) {
            // updateUI runs on both paths, so the overlay is dismissed even when nothing was
            // loaded.
            rows?.let { _this.lineAdapter.deleteAll(); it.forEach { row -> _this.lineAdapter.addData(row) } }
            _this.updateUI()
        }
        /**
         * Copies of the activity's helpers, reading and writing the same preferences file.
         */
        fun getLocalKV(context: Context, key: String): String {
            val sp:SharedPreferences =context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            var str = sp.getString(key,"").toString()
            return str;
        }

        fun setLocalKV(context: Context, key: String, value: String){
            val sp:SharedPreferences =context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(key,value)
            editor.commit();
        }

        /**
         * Holds the parsed response during getNodeList.
         */
        lateinit var jsonObj: JSONObject
        /**
         * Collects the flattened rows; it stays null until a response parses, which is how
         * onPostExecute tells whether to refill.
         */
        var rows: ArrayList<LineItem>? = null
        /**
         * Returns an empty string, with the adapter left untouched, when "api_lines" has not been
         * stored or the response does not parse as JSON. Otherwise onPostExecute refills the
         * adapter from the "res" array. Every entry in "res" must have a "data" array, or the
         * cast throws.
         */
        fun getNodeList(context: Context): String {
            // Reads through _this, which doInBackground sets before it calls this method.
            var str = getLocalKV(_this, "api_lines")
            if(str == ""){
                return ""
            }
            // An empty string from getAction skips parsing, leaves rows null and is returned
            // unchanged.
            val ret = CommUrlApi.getAction(context, str);
            if(ret.length>0){
                try {
                    jsonObj = JSONObject(ret);
                } catch (e: JSONException) {
                    e.printStackTrace();
                    return ""
                }
                // The adapter is cleared only after the response has parsed. A failed refresh
                // therefore keeps the previous list on screen instead of blanking it.
                // The clear and the refill happen in onPostExecute, on the main thread that the
                // list reads from.
                rows = ArrayList()
                Log.e("TAG","getNodeList...");
                // A "res" that is missing or not an array is skipped here.
                if(jsonObj.optJSONArray("res") != null){
                   val _json_arr = jsonObj.get("res") as JSONArray
                    Log.e("TAG","getNodeList...res"+_json_arr.length());
                    for (i in  0.._json_arr.length()-1){
                        // Each entry of "res" must be a JSON object, or this cast throws.
                        val main_node = _json_arr.get(i) as JSONObject
                        var item:LineItem =  LineItem();
                        if(main_node.has("cid")){
                            // Numeric fields go through toString().toInt(), so "cid", "open", "id"
                            // and "enable" may arrive as numbers or as numeric strings; anything
                            // else throws NumberFormatException.
                            item.cid = main_node.get("cid").toString().toInt()
                        }
                        if(main_node.has("cname")){
                            item.cname = main_node.get("cname").toString()
                        }
                        if(main_node.has("open")){
                            item.open = main_node.get("open").toString().toInt()
                        }
                        // Groups start collapsed with enable 0; only children take "enable" and
                        // "enable_desc" from the response.
                        item.state = 0;
                        item.enable = 0;
                        item.childs = ArrayList(0);
                       val _json_item = main_node.get("data") as JSONArray

                        for (j in  0.._json_item.length()-1){
                            val childNode = _json_item.get(j) as JSONObject
                            var sub_item:LineItem =  LineItem();
                            if(childNode.has("id")){
                                sub_item.id = childNode.get("id").toString().toInt()
                            }
                            // Children copy the group's cid, open and cname, and region is set to
                            // the cid; the collapse handler relies on this shared cid.
                            sub_item.cid = item.cid;
                            sub_item.region =  item.cid;
                            sub_item.open = item.open
                            sub_item.cname = item.cname
                            if(childNode.has("name")){
                                sub_item.name = childNode.get("name").toString()
                            }
                            if(childNode.has("enable")){
                                sub_item.enable = childNode.get("enable").toString().toInt()
                            }
                            if(childNode.has("enable_desc")){
                                sub_item.enable_desc = childNode.get("enable_desc").toString()
                            }
                            sub_item.state = 0;
                            sub_item.childs = ArrayList(0);
                            item.childs.add(sub_item)
                        }

                        // A group's id is its cid; unlike the guarded read above, this read needs
                        // "cid" to be present.
                        item.id = main_node.get("cid").toString().toInt()
                        Log.e("TAG", "node..."+i)
                        // "open" decides which rows appear: 1 adds the header marked expanded
                        // followed by all its children (a group with 3 children gives 4 rows), 2
                        // adds the children with no header, so they cannot be collapsed, and any
                        // other value adds only the collapsed header.
                        if(item.open==1){
                            item.open = 1
                            item.state = 1
                            rows!!.add(item);
                            for (i in 0..item.childs.size-1){
                              rows!!.add(item.childs[i])
                            }
                        }else if(item.open==2){
                            for (i in 0..item.childs.size-1){
                                rows!!.add(item.childs[i])
                            }
                        }else{
                            rows!!.add(item);
                        }
                     }
                }
            }
            // Returns the raw response; onPostExecute ignores it and works from rows.
            return ret;
        }

    }

    /**
     * Fetches the chosen node after a child row is tapped; like NodeListTask, it must be executed
     * with the activity as its argument.
     */
    class SwitchNodeTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: LineActivity
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg ctx: Context): String {
            this.context = ctx[0];
            _this = this.context as LineActivity;
            return getNodeList(this.context);
        }

        /**
         * The overlay is hidden on every outcome. A non-empty result goes to
         * CommUrlApi.switchNode, "init_node" becomes "2" and the screen closes, while an empty one
         * leaves the user on the list.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if(result.length>0){
                CommUrlApi.switchNode(context,result)
                CommUrlApi.setLocalKV(context,"init_node","2")
                _this.finish()
            }
        }
        lateinit var jsonObj: JSONObject
        fun getNodeList(context:Context):String{
            // The string is returned unchanged, and in onPostExecute its length alone decides
            // whether the switch happens.
            val ret =CommUrlApi.getNode(context);
            if(ret.length>0){
            }
            return ret;
        }
    }

    /**
     * Order matters: head_layout creates lineAdapter, list_layout creates nodeList and
     * bottom_line, and loading_layout creates the overlay, all before showLoading and the task use
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()
        // The overlay goes up before the task starts and comes down in updateUI when it finishes.
        try {
            showLoading()
            NodeListTask().execute(this)
        }catch (e:Exception){
            e.printStackTrace()
        }

        CommUrlApi.getMyInfoInterval(context)
        CommUrlApi.getUpdateInterval(context);
    }

}
