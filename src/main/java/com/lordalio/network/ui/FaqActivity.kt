/*
 * Builds a question-and-answer list screen in code on top of layout_line: a header bar with a back
 * button and a title, a list below it, and a hidden full-screen loading overlay. onCreate shows
 * the overlay and starts FaqListTask. The task reads an endpoint key from private
 * SharedPreferences, fetches it through CommUrlApi off the main thread and parses the "data" array
 * into FaqItem rows. onPostExecute swaps those rows into the shared adapter, and updateUI attaches
 * the adapter, hides the overlay and stretches the list down to a bottom marker view. The same
 * load runs again when a result arrives for request code 10087.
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
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.lordalio.network.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FaqActivity : BaseActivity() {

    /**
     * Returns the stored value for key from the private preferences file, or an empty string when
     * the key is absent.
     */
    fun getLocalKV(context: Context, key: String): String = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE).getString(key, "").toString()

    /**
     * commit writes synchronously on the calling thread, so the value is stored before this
     * returns; its boolean result is not checked.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString(key, value)
            commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * These lateinit views are assigned by the layout methods, so reading them before onCreate has
     * run those methods throws UninitializedPropertyAccessException.
     */
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var nodeList: ListView
    /**
     * Created empty in head_layout but only attached to nodeList in updateUI, so the list shows
     * nothing until the first load finishes.
     */
    lateinit var listAdapter: FaqAdapter

    fun head_layout() {
        // Screen size in dp, for example 1080×2340 px at density 3 gives win_w 360 and win_h 780;
        // every size below is a fraction of these, converted back to pixels.
        val win_w = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val win_h = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1D222E"))

        var lp_head = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_head.gravity = Gravity.LEFT
        lp_head.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, win_w, resources.displayMetrics).toInt()
        // 0.07 × 780 = 54.6 dp, which is 163.8 px and truncates to 163; list_layout uses the same
        // 0.07 × win_h as the list's top margin, so the list starts right under this bar.
        lp_head.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * win_h).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, lp_head)

        var icon_back = ImageView(this)
        icon_back.setImageResource(R.drawable.back)
        icon_back.setOnClickListener {
            this.finish()
        }
        lp_head = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_head.gravity = Gravity.LEFT
        // The back icon is a square as tall as the header bar.
        lp_head.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * win_h).toFloat(), resources.displayMetrics).toInt()
        lp_head.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * win_h).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(icon_back, lp_head)

        var text_title = TextView(this)
        text_title.text = "常见问题"
        text_title.setTextColor(Color.parseColor("#FCF1DE"))
        text_title.gravity = Gravity.CENTER
        // The textSize setter takes sp, so with win_w 360 the title is 16.2 sp.
        text_title.textSize = (0.045 * win_w).toFloat()

        lp_head = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_head.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, resources.displayMetrics).toInt()
        // A 126 dp left margin plus the 108 dp width below spans 126 to 234 dp, which centres the
        // title box on 180 dp, the middle of a 360 dp screen.
        lp_head.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_head.gravity = Gravity.LEFT
        lp_head.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.3 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_head.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08 * win_h).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(text_title, lp_head)

        // The adapter is created here, so head_layout must run before anything touches
        // listAdapter; onCreate calls it first.
        listAdapter = FaqAdapter(this)
        val arrayList = ArrayList<FaqItem>(0)
        listAdapter.setList(arrayList)
    }

    /**
     * A zero-height view pinned to the bottom of the content area; its bottom edge marks where
     * content ends, and updateList measures nodeList against it.
     */
    private lateinit var bottom_line: TextView

    @SuppressLint("ResourceType")
    fun list_layout() {
        val win_w = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val win_h = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        bottom_line = TextView(this)
        var lp_ll_test = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_ll_test.gravity = Gravity.BOTTOM
        lp_ll_test.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, win_w, resources.displayMetrics).toInt()
        lp_ll_test.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, resources.displayMetrics).toInt()
        addContentView(bottom_line, lp_ll_test)

        nodeList = ListView(this)
        nodeList.setBackgroundColor(Color.parseColor("#1D222E"))
        // Tapping a question toggles an answer row inserted right below it
        nodeList.onItemClickListener = AdapterView.OnItemClickListener {
                _, _, position: Int, _ ->
            val data = nodeList.getItemAtPosition(position) as (FaqItem)
            // Only rows with region 1 react to taps; getList sets it on each row it builds, while
            // the copy inserted below keeps FaqItem's default region.
            if (data.region == 1) {
                if (data.state == 0) {
                    (nodeList.adapter as FaqAdapter).let {
                        // state on the question row records that its copy sits at position + 1,
                        // which is the row delData removes when the question is tapped again.
                        data.state = 1
                        var tmp = FaqItem()
                        tmp.q = data.q
                        tmp.a = data.a
                        it.addData(position + 1, tmp)
                        it.notifyDataSetChanged()
                    }
                } else {
                    (nodeList.adapter as FaqAdapter).let {
                        data.state = 0
                        it.delData(position+1)
                        it.notifyDataSetChanged()
                    }
                }
            }
        }
        var resourceId = this.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var resourceIdx = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        this.resources.getDimensionPixelSize(resourceId)

        var lp_layout1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_layout1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * win_h).toFloat(), resources.displayMetrics).toInt()
        lp_layout1.gravity = Gravity.TOP
        lp_layout1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, win_w, resources.displayMetrics).toInt()
        // With win_h 780 and a 72 px status bar at density 3, this is 725.4 − 24 = 701.4 dp; after
        // the 54.6 dp top margin the list ends at 756 dp.
        lp_layout1.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (0.93 * win_h
            - (this.resources.getDimensionPixelSize(resourceIdx) / this.resources.displayMetrics.density)).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(nodeList, lp_layout1)
    }

    fun loading_layout() {
        val win_w = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val win_h = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        // Alpha 160 of 255 gives a translucent black layer; clickable so taps land on it instead
        // of the list underneath, and it is added last in onCreate so it draws above the header
        // and list.
        loading_node_bg.setBackgroundColor(Color.argb( 160, 0,0,0))
        loading_node_bg.visibility = View.GONE
        loading_node_bg.isClickable = true
        var lp_node_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        lp_node_bg.gravity = Gravity.CENTER
        addContentView(loading_node_bg, lp_node_bg)

        var loading_bg = FrameLayout(this)
        loading_bg.setBackgroundColor(Color.argb( 128, 0,0,0))
        lp_node_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        lp_node_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0F, resources.displayMetrics).toInt()
        // With win_w 360 the rounded box is 180 × 144 dp, centred on screen.
        lp_node_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.4 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.gravity = Gravity.CENTER or Gravity.CENTER

        val shape = GradientDrawable()
        // 0.02 × 360 = 7.2 dp, which is 21.6 px, truncated to 21 before being used as the corner
        // radius.
        shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02 * win_w).toFloat(), resources.displayMetrics).toInt().toFloat()
        shape.setColor(Color.parseColor("#2D3344"))
        loading_bg.background = shape

        loading_node_bg.addView(loading_bg, lp_node_bg)

        var loading_wheel = ProgressBar(this)
        loading_wheel.isIndeterminate = true
        loading_wheel.indeterminateDrawable = resources.getDrawable(R.drawable.loading_profile)
        lp_node_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The 54 dp wheel is moved 19.8 dp up from the box centre and the caption at 217 is moved
        // 34.2 dp down, so the two stack vertically inside the box.
        lp_node_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (-0.055 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.gravity = Gravity.CENTER or Gravity.CENTER
        lp_node_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15 * win_w).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(loading_wheel, lp_node_bg)

        var loading_bg_text = TextView(this)
        loading_bg_text.text = "数据载入中..."
        loading_bg_text.setTextColor(Color.rgb(255, 255, 255))
        // 0.015 × 780 = 11.7 sp for the caption.
        loading_bg_text.textSize = (win_h * 0.015).toFloat()
        loading_bg_text.gravity = Gravity.CENTER
        lp_node_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp_node_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.095 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.gravity = Gravity.CENTER or Gravity.CENTER
        lp_node_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.25 * win_w).toFloat(), resources.displayMetrics).toInt()
        lp_node_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1 * win_w).toFloat(), resources.displayMetrics).toInt()
        loading_bg.addView(loading_bg_text, lp_node_bg)
    }

    /**
     * Both toggles need loading_layout to have run first, since they touch loading_node_bg.
     */
    fun showLoading() {
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    @SuppressLint("ResourceType")
    class FaqListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: FaqActivity
        lateinit var jsonObj: JSONObject
        /**
         * Stays null for an empty key, an empty response or unparsable JSON, and onPostExecute
         * then leaves the adapter contents as they were.
         */
        var rows: ArrayList<FaqItem>? = null

        fun getLocalKV(context: Context, key: String): String = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE).getString(key, "").toString()

        fun setLocalKV(context: Context, key: String, value: String) {
            val sharedPref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(key, value)
                commit()
            }
        }

        @SuppressLint("SetTextI18n")
        fun getList(
            context: Context
        ): String {
            var res = ""
            // Reads through _this, which doInBackground assigns before calling getList.
            val key = getLocalKV(_this, "api_faq")
            if (key == "") {
                return res
            }

            // Runs on the background thread, since getList is only called from doInBackground.
            res = CommUrlApi.getAction(context, key)

            if (res.isNotEmpty()) {
                try {
                    jsonObj = JSONObject(res)
                } catch (je: JSONException) {
                    je.printStackTrace()
                    return ""
                }

                // The adapter is cleared before refilling, so a reload via onActivityResult does
                // not duplicate rows.
                // The clear and the refill happen in onPostExecute, on the main thread that the
                // list reads from.
                rows = ArrayList()

                Log.e("TAG", "getNodeList...")
                // A "data" that is missing or not an array skips filling.
                if (jsonObj.optJSONArray("data") != null) {
                    val resList = jsonObj.get("data") as JSONArray
                    Log.e("TAG", "getNodeList...res" + resList.length())
                    // Each entry is cast to JSONObject; a missing "q" or "a" leaves that FaqItem
                    // field at its default.
                    for (i in 0..resList.length() - 1) {
                        val resItem = resList.get(i) as JSONObject
                        val tmp = FaqItem()
                        tmp.region = 1
                        if (resItem.has("q")) {
                            tmp.q = resItem.get("q").toString()
                        }
                        if (resItem.has("a")) {
                            tmp.a = resItem.get("a").toString()
                        }
                        rows!!.add(tmp)
                    }
                }
            }
            return res
        }

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast needs the execute argument to be a FaqActivity; both call sites pass this.
            _this = context as FaqActivity
            return getList(context)
        }

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {
            super.onPreExecute()
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Runs on the main thread, so clearing and refilling the adapter cannot race with the
            // list reading it.
            rows?.let { _this.listAdapter.deleteAll(); it.forEach { row -> _this.listAdapter.addData(row) } }
            // Called even when rows is null, so the overlay is hidden after a failed or empty load
            // as well.
            _this.updateUI()
        }

    }

    fun showLines(
        line_str: String
    ) {
    }

    /**
     * Attaches the adapter on every load, then hides the overlay and resizes the list; the order
     * matters only in that updateList reads positions from the last layout pass.
     */
    fun updateUI() {
        nodeList.adapter = listAdapter
        Log.e("TAG", "setAdapter..." + (nodeList.adapter as FaqAdapter).count)
        listAdapter.notifyDataSetChanged()

        hideLoading()
        updateList()
    }

    fun updateList() {
        val win_w = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val win_h = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        var loc_main = IntArray(2)
        // Screen positions are read here only for the log lines below.
        bottom_line.getLocationOnScreen(loc_main)
        var loc_list = IntArray(2)
        nodeList.getLocationOnScreen(loc_list)
        Log.e("TAG", "list_layout: " + loc_main[1] + " , " + loc_list[1])

        Log.e("TAG", "list_layout: " + bottom_line.bottom + " , " + nodeList.bottom)

        var resourceId = this.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        var resourceIdx = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        this.resources.getDimensionPixelSize(resourceId)

        // Stretch the list down to the bottom marker if it ends above it
        val list_h_diff =
            (bottom_line.bottom
                    - nodeList.bottom) / this.resources.displayMetrics.density
        // Example: bottom_line.bottom 2340 px and nodeList.bottom 2268 px give 72 px, which is 24
        // dp at density 3; zero or negative leaves the list as it is.
        if (list_h_diff > 0) {
            var lp_layout1 = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp_layout1.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07 * win_h).toFloat(), resources.displayMetrics).toInt()
            lp_layout1.gravity = Gravity.TOP
            lp_layout1.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, win_w, resources.displayMetrics).toInt()
            // Same height formula as list_layout plus the gap, so in the example the list grows
            // from 701.4 to 725.4 dp.
            lp_layout1.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.93 * win_h - (
                        this.resources.getDimensionPixelSize(resourceIdx) / this.resources.displayMetrics.density)
                        + list_h_diff).toFloat(),
                resources.displayMetrics
            ).toInt()
            nodeList.layoutParams = lp_layout1
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code triggers a reload; results for any other request are ignored.
        if (requestCode == 10087) {
            showLoading()
            FaqListTask().execute(this)
        }
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // layout_line is inflated first; the views below are added over it with addContentView in
        // call order, each later one drawn above the earlier ones.
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()

        try {
            // The overlay is shown before the task starts, and onPostExecute hides it through
            // updateUI.
            showLoading()
            FaqListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

}
