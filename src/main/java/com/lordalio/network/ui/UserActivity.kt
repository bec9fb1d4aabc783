/*
 * Builds an account and settings screen entirely in code, stacking views with addContentView and
 * sizing each one as a fraction of the screen measured in dp. onCreate calls layout_init,
 * head_layout, office_init and loading_layout in that order; views added later draw over earlier
 * ones, and updateTime reads fields that those builders assign. InfoTask refreshes user or general
 * info on a background thread through CommUrlApi. Back on the main thread it hides the loading
 * overlay and calls updateTime, which switches between the logged-in and logged-out widgets and
 * fills in the expiry line. The same show-overlay-then-InfoTask sequence runs again after logout
 * and whenever a child screen started with request code 0x8888 returns. The link rows come from a
 * JSON array stored under "user_links" in shared preferences.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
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
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lordalio.network.R
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every widget is a direct content view positioned with margins, so no view depends on another for
 * its place on screen. The field assignments in the builder methods must happen before updateTime
 * runs.
 */
class UserActivity : BaseActivity() {
    var _this = this
    /**
     * Full-screen dimming overlay built by loading_layout. showLoading and hideLoading only toggle
     * its visibility, so calling either before loading_layout has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var head_bg: FrameLayout
    /**
     * Created hidden in head_layout. updateTime makes it visible only while CommUrlApi reports a
     * logged-in user.
     */
    private lateinit var logoutBtn: TextView
    /**
     * Arrow image beside the login text. updateTime shows it only while logged out, together with
     * loginBtn.
     */
    private lateinit var more: TextView
    private lateinit var bottom_line: TextView


    /**
     * loginBtn, account and expireAccount are assigned in layout_init. updateTime writes to all
     * three, so layout_init must finish before the first InfoTask result arrives.
     */
    private lateinit var loginBtn: TextView
    private lateinit var account: TextView
    private lateinit var expireAccount: TextView

    private lateinit var nodeList: ListView
    private lateinit var myListView: ListView
    /**
     * Assigned in head_layout and given an empty list there.
     */
    lateinit var lineAdapter: LineAdapter

    //获取本地信息
    fun getLocalKV(context: Context, key: String): String {
        // Reads from the private preferences file named after the package. A missing key returns
        // the "" default, so callers test for an empty string rather than for null.
        var pref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        return pref.getString(key, "").toString()
    }

    //设置本地信息
    fun setLocalKV(context: Context, key: String, value: String) {
        // Writes to the same preferences file that getLocalKV reads, so values stored here are
        // visible to it.
        var pref = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        var editor = pref.edit()
        editor.putString(key, value)
        // commit writes synchronously on the calling thread, so the value is on disk once this
        // returns. Its Boolean success result is not checked.
        editor.commit()
    }


    @Deprecated(
        "This method has been deprecated in favor of using the\n" +
                "      {@link OnBackPressedDispatcher} via {@link #getOnBackPressedDispatcher()}.\n" +
                "      The OnBackPressedDispatcher controls how back button events are dispatched\n" +
                "      to one or more {@link OnBackPressedCallback} objects."
    )
    override fun onBackPressed() {
        // Defers to the default behaviour, which finishes the activity and returns to the previous
        // screen.
        super.onBackPressed()
    }

    //顶部布局
    fun head_layout() {
        // Converts pixels to dp by dividing by the density, e.g. 1080 px at density 3.0 gives 360
        // dp. applyDimension with COMPLEX_UNIT_DIP later multiplies by the density again, so each
        // fraction of this value becomes pixels: 0.85 × 360 = 306 dp, which is 918 px.
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        // Sets the window's decor view background, behind every content view, to the colour given
        // as a hex string.
        window.decorView.setBackgroundColor(Color.parseColor("#FEFEFE"))
        val context = this

        // Header strip as wide as the screen and 7% of its height. With a 640 dp screen height and
        // density 3.0, that is 44.8 dp, or 134.4 px truncated to 134 by toInt.
        head_bg = FrameLayout(context)
        var layoutParameter = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter.gravity = Gravity.LEFT
        layoutParameter.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        layoutParameter.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        // addContentView adds this strip on top of the views that layout_init has already added,
        // so it draws over the top of them.
        this.addContentView(head_bg, layoutParameter)

        // Back icon near the right edge: its left margin is 85% of the width and it is a square
        // 10% of the width wide. On a 360 dp wide screen it spans 306 to 342 dp. Tapping it
        // finishes the activity.
        var back = ImageView(context)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener {
            finish()
        }
        val layoutParameter2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter2.gravity = Gravity.LEFT
        layoutParameter2.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.85).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(back, layoutParameter2)
        //标题
        var head = TextView(context)
        head.setText("设置中心")
        head.setTextColor(Color.parseColor("#FCF1DE"))
        head.setGravity(Gravity.CENTER)
        head.setTextSize((screenWidth * 0.045).toFloat())
        var layoutParameter1 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter1.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.35).toFloat(),
            resources.displayMetrics
        )
            .toInt()
        layoutParameter1.gravity = Gravity.LEFT
        layoutParameter1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()

        // The single-argument setTextSize is in sp, so the text is 4.5% of the width in dp, e.g.
        // 16.2 sp on a 360 dp screen. The button starts GONE and stays hidden until updateTime
        // sees a logged-in user.
        logoutBtn = TextView(context)
        logoutBtn.setText("退出登录")
        logoutBtn.setTextColor(Color.parseColor("#EA2929"))
        logoutBtn.setTextSize((screenWidth * 0.045).toFloat())
        logoutBtn.setGravity(Gravity.CENTER)
        logoutBtn.visibility = View.GONE
        var layoutParameter5 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter5.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter5.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        )
            .toInt()
        layoutParameter5.gravity = Gravity.LEFT
        layoutParameter5.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter5.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.head_bg.addView(logoutBtn, layoutParameter5)

        // Logs out first, then shows the overlay, then refreshes. This order means the token check
        // in InfoTask reads whatever state logout leaves behind. When the task finishes,
        // updateTime swaps the widgets back.
        logoutBtn.setOnClickListener {
            CommUrlApi.logout(this)
            showLoading()
            InfoTask().execute(this)


        }
        //line
        lineAdapter = LineAdapter(context)
        var items = ArrayList<LineItem>(0)
        lineAdapter.setList(items)
    }

    //子页面返回
    @Deprecated(
        "This method has been deprecated in favor of using the Activity Result API\n" +
                "      which brings increased type safety via an {@link ActivityResultContract} and the prebuilt\n" +
                "      contracts for common intents available in\n" +
                "      {@link androidx.activity.result.contract.ActivityResultContracts}, provides hooks for\n" +
                "      testing, and allow receiving results in separate, testable classes independent from your\n" +
                "      activity. Use\n" +
                "      {@link #registerForActivityResult(ActivityResultContract, ActivityResultCallback)}\n" +
                "      with the appropriate {@link ActivityResultContract} and handling the result in the\n" +
                "      {@link ActivityResultCallback#onActivityResult(Object) callback}."
    )
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 0x8888 equals 34952, and every startActivityForResult call in this class uses that code.
        // Returning from the login, free, VIP or FAQ screen therefore triggers a refresh whatever
        // the resultCode is.
        if (requestCode == 34952) {
            showLoading()
            InfoTask().execute(this)
        }
    }

    /**
     * Builds the modal loading overlay: a dim full-screen layer with a rounded box in its centre
     * that holds a spinning icon and a caption. onCreate calls this last, so the overlay sits
     * above every other content view.
     */
    fun loading_layout() {
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context = this
        loading_node_bg = FrameLayout(context)
        // An alpha of 160 out of 255, about 63% opaque black, dims the screen behind the overlay.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = FrameLayout.GONE
        // Being clickable, the visible overlay consumes taps, so the views beneath it cannot be
        // pressed while loading.
        loading_node_bg.isClickable = true

        var layoutParameter = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParameter.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        this.addContentView(loading_node_bg, layoutParameter)

        // Inner box, a square 24% of the screen width wide, centred in the overlay. Its plain
        // colour set here is replaced by the rounded GradientDrawable at setBackground below.
        var loading_node_dh_bg = FrameLayout(context)
        loading_node_dh_bg.setBackgroundColor(Color.argb(160, 0, 0, 0));
        loading_node_dh_bg.setClickable(true);
        // The inner box shows whenever its parent overlay does.
        loading_node_dh_bg.setVisibility(View.VISIBLE);
        var layoutParameter2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParameter2.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        var gd = GradientDrawable(); //创建drawable
        // The corner radius is 2% of the width in pixels. On a 360 dp, density 3.0 screen that is
        // 7.2 dp, or 21.6 px truncated to 21.
        var radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt();
        gd.setCornerRadius(radius.toFloat());
        gd.setColor(Color.parseColor("#000000"))
        loading_node_dh_bg.setBackground(gd);

        var loading = ImageView(context)
        loading.setBackgroundResource(R.drawable.loading)
        var layoutParameter3 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter3.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter3.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        layoutParameter3.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter3.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()

        // Pivots are 0.5 RELATIVE_TO_SELF, so the icon turns about its own centre through 0 to 360
        // degrees every 500 ms.
        var rotateAnimation = RotateAnimation(
            0F,
            360F,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5F,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5F
        );
        rotateAnimation.setDuration(500)
        rotateAnimation.setFillAfter(true)
        rotateAnimation.setRepeatMode(Animation.RESTART)
        // A repeat count of -1 is Animation.INFINITE, so the spin never stops. It starts here even
        // though the overlay is still GONE, so it is already turning whenever the overlay is
        // shown.
        rotateAnimation.setRepeatCount(-1)
        loading.startAnimation(rotateAnimation)

        loading_node_dh_bg.addView(loading, layoutParameter3);

        // The caption size is 1.5% of the height in sp. Its top margin of 9.5% of the width pushes
        // it down from the centred position, so it sits below the spinner inside the box.
        var tv = TextView(context)
        tv.setText("数据载入中...")
        tv.setTextColor(Color.rgb(255, 255, 255));
        tv.setTextSize((screenHeight * 0.015).toFloat())
        tv.setGravity(Gravity.CENTER);
        var layoutParameter4 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter4.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.095).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter4.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        layoutParameter4.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter4.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node_dh_bg.addView(tv, layoutParameter4)
        // The inner box is attached to the overlay only after its children are added. It has no
        // visibility toggle of its own, so it shows exactly when loading_node_bg does.
        loading_node_bg.addView(loading_node_dh_bg, layoutParameter2);
    }

    fun showLoading() {
        // Visibility changes must happen on the main thread. Callers here are click handlers,
        // onActivityResult, onCreate and InfoTask.onPostExecute.
        this.loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        this.loading_node_bg.visibility = View.GONE
    }

    /**
     * A nested class, not an inner one, so it holds no implicit reference to the activity. It
     * reaches the activity only through the Context passed to execute, which it stores in its
     * fields.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: UserActivity

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Context): String {
            // The first execute argument must be a UserActivity; any other Context makes this cast
            // throw ClassCastException on the background thread.
            context = params[0];
            _this = context as UserActivity
            //获取信息
            var status = ""
            //先判断有没有token
            var token = CommUrlApi.getLocalKV(context, "user_token")
            if (token != "") {
                status = CommUrlApi.getUserInfo(context)
                if (status != "") {
                    CommUrlApi.updateUserInfo(context, status)
                }
            } else {
                status = CommUrlApi.getInfo(context)
                if (status != "") {
                    CommUrlApi.updateInfo(context, status)
                }
            }



            // The returned status reaches onPostExecute, but that method does not read it.
            return status
        }

        @Deprecated("Deprecated in Java")
        override fun onPreExecute() {


        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: String) {
            // Runs on the main thread, so it can touch views. The overlay is hidden and the UI
            // refreshed even when both fetches returned an empty string.
            _this.hideLoading()

            _this.updateTime()


        }


    }

    /**
     * Redraws the account area from locally stored state. The nickname comes from "user_nick",
     * login state comes from CommUrlApi.isLogin, and the expiry time comes from
     * CommUrlApi.endtime.
     */
    fun updateTime() {
        val context = this
        var endtime = CommUrlApi.endtime(context)


        var isLogin = CommUrlApi.isLogin(context)


        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        account.setText(CommUrlApi.getLocalKV(context, "user_nick"))
        Log.e("TAG", "updateTime...." + isLogin)
        // loginBtn and account occupy the same spot, so only one of them is visible at a time.
        // While logged in, the account name and the logout button replace the login text and its
        // arrow; while logged out, the reverse holds.
        if (CommUrlApi.isLogin(context)) {
            loginBtn.visibility = FrameLayout.GONE
            more.visibility = FrameLayout.GONE
            logoutBtn.visibility = FrameLayout.VISIBLE
            account.visibility = FrameLayout.VISIBLE
        } else {
            loginBtn.visibility = FrameLayout.VISIBLE
            more.visibility = FrameLayout.VISIBLE
            logoutBtn.visibility = FrameLayout.GONE
            account.visibility = FrameLayout.GONE
        }

        // endtime is treated as seconds and multiplied by 1000L to get Date milliseconds, e.g. 60
        // becomes 60000 ms. SimpleDateFormat formats it with the device's default locale and time
        // zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // isVip is checked before isUnlimit, so a VIP user gets the dated VIP line even if the
        // unlimited flag is also set. The last branch formats the same endtime under a free-trial
        // label.
        if (CommUrlApi.isVip(context)) {
            expireAccount.setText(
                "VIP到期: " + format.format(
                    Date(
                        (endtime * 1000L)
                    )
                )
            )

        } else if (CommUrlApi.isUnlimit(context)) {
            expireAccount.setText("已兑换永久免费")
        } else {
            expireAccount.setText(
                "免费到期: " + format.format(
                    Date(
                        (endtime * 1000L)
                    )
                )
            )
        }
    }

    //用户信息布局
    fun layout_init() {
        // Draws the white header card from the top of the screen. Its height is 30% of the screen
        // height plus 20% of the width: 192 + 72 = 264 dp on a 640 × 360 dp screen.
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val context = this

        var v = TextView(context)
        v.setBackgroundColor(Color.parseColor("#FEFEFE"))
        var layoutParameter = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter.gravity = Gravity.CENTER_HORIZONTAL
        layoutParameter.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        layoutParameter.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.3 + screenWidth * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(v, layoutParameter)
        // A 1 dp divider at 30% of the height (192 dp in the example). It marks where the account
        // rows begin.
        var border = TextView(context)
        border.setBackgroundColor(Color.parseColor("#e5e4e9"))
        val layoutParameter1 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter1.gravity = Gravity.CENTER_HORIZONTAL
        layoutParameter1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        layoutParameter1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1F,
            resources.displayMetrics
        ).toInt()
        this.addContentView(border, layoutParameter1)

        // The bottom divider is placed 1 dp above the card's bottom edge, at 263 dp in the
        // example, so it covers the card's last dp.
        var border1 = TextView(context)
        border1.setBackgroundColor(Color.parseColor("#e5e4e9"))
        val layoutParameter4 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter4.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.3 + screenWidth * 0.2 - 1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter4.gravity = Gravity.CENTER_HORIZONTAL
        layoutParameter4.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        layoutParameter4.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1F,
            resources.displayMetrics
        ).toInt()
        this.addContentView(border1, layoutParameter4)

        // The logo is a square 18% of the screen height wide. Its left margin of half the width
        // minus 9% of the height centres it: 180 − 57.6 = 122.4 dp, and adding half of the 115.2
        // dp width puts its centre at 180 dp.
        var logo = ImageView(context)
        logo.setBackgroundResource(R.drawable.logo)
        var layoutParameter2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter2.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.5 - screenHeight * 0.09).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.gravity = Gravity.LEFT
        layoutParameter2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()

        this.addContentView(logo, layoutParameter2)


        // The title sits at 22% of the height and the tagline below it at 26%. Both are full width
        // with centred text.
        var title = TextView(context)
        title.setText("蜜蜂加速器")
        title.textSize = (screenWidth * 0.06).toFloat()
        title.gravity = Gravity.CENTER
        title.setTextColor(Color.parseColor("#020048"))

        var layoutParameter6 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter6.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.22 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter6.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter6.gravity = Gravity.LEFT
        layoutParameter6.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter6.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()

        this.addContentView(title, layoutParameter6)

        var ads = TextView(context)
        ads.setText("加速起来，嗡嗡嗡嗡嗡")
        ads.gravity = Gravity.CENTER
        ads.textSize = (0.035 * screenWidth).toFloat()
        ads.setTextColor(Color.parseColor("#020048"))

        var layoutParameter7 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter7.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.26 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter7.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter7.gravity = Gravity.LEFT
        layoutParameter7.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter7.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()

        this.addContentView(ads, layoutParameter7)


        //登录按钮
        loginBtn = TextView(context)
        loginBtn.setText("注册登录")
        loginBtn.setSingleLine();
        loginBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        loginBtn.setTextColor(Color.parseColor("#020048"))
        loginBtn.setTextSize((screenWidth * 0.08).toFloat())
        loginBtn.setLetterSpacing(0.05F)
        loginBtn.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        loginBtn.setGravity(Gravity.CENTER_VERTICAL)
        var layoutParameter3 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter3.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter3.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter3.gravity = Gravity.LEFT
        layoutParameter3.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter3.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Arrow icon, a square 10% of the width wide, 63% of the width from the left. Its top
        // margin is also a fraction of the width, 17%.
        more = TextView(context)
        more.setBackgroundResource(R.drawable.arrow)
        var layoutParamete21 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParamete21.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.17 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParamete21.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.63 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParamete21.gravity = Gravity.LEFT
        layoutParamete21.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParamete21.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(more, layoutParamete21)
        // loginBtn is added after the arrow, so it draws above the arrow where the two overlap.
        this.addContentView(loginBtn, layoutParameter3)
        // Starting LoginActivity with 0x8888 means onActivityResult refreshes the screen when that
        // activity closes.
        loginBtn.setOnClickListener {
            //登录注册逻辑
            startActivityForResult(
                Intent(
                    context,
                    LoginActivity::class.java
                ), 0x8888
            )
        }

        // Starts empty; updateTime fills it from "user_nick" and shows it only while logged in.
        account = TextView(context)
        account.setText("")
        account.setSingleLine();
        account.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        account.setTextColor(Color.parseColor("#020048"))
        account.setTextSize((screenWidth * 0.08).toFloat())

        account.setGravity(Gravity.CENTER_VERTICAL)
        account.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        var layoutParameter8 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter8.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter8.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter8.gravity = Gravity.LEFT
        layoutParameter8.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter8.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(account, layoutParameter8)

        // The placeholder text is shown until the first updateTime call. The view sits one row of
        // 10% of the width below account: 192 + 36 = 228 dp in the example.
        expireAccount = TextView(context)
        expireAccount.setText("免费到期:0000-00-00 00:00:00")
        expireAccount.setSingleLine();
        expireAccount.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        expireAccount.setTextColor(Color.parseColor("#020048"))
        expireAccount.setTextSize((screenWidth * 0.04).toFloat())
        expireAccount.setGravity(Gravity.CENTER_VERTICAL)


        var layoutParameter5 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParameter5.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3 * screenHeight + screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter5.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter5.gravity = Gravity.LEFT
        layoutParameter5.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter5.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(expireAccount, layoutParameter5)
    }

    //链接列表
    fun office_init() {
        val context = this

        // Expects a JSON array of objects. The "key", "value", "icon", "inapp" and "color" fields
        // are each optional, and a missing field leaves that Office property at its default.
        var userLink = getLocalKV(context, "user_links")


        var list = ArrayList<MainActivity.Office>(0)
        if (userLink != "") {
            // Malformed JSON makes JSONArray throw JSONException, and nothing in this method
            // catches it.
            var jsonArray = JSONArray(userLink)

            if (jsonArray.length() > 0) {
                // The range 0..length-1 is inclusive, so each element is visited once. The length
                // check skips an empty array.
                for (i in 0..jsonArray.length() - 1) {
                    // Each element is turned back into text and parsed again as a JSONObject. An
                    // element that is not an object throws JSONException at that point.
                    var items = jsonArray.get(i).toString()
                    val jsonObj = JSONObject(items)
                    var office = MainActivity.Office();
                    if (jsonObj.has("key")) {
                        office.setName(jsonObj.get("key").toString())
                    }
                    if (jsonObj.has("value")) {
                        office.setUrl(jsonObj.get("value").toString())
                    }
                    if (jsonObj.has("icon")) {
                        office.setIcon(jsonObj.get("icon").toString())
                    }
                    if (jsonObj.has("inapp")) {
                        // "inapp" is read as text and converted with toInt, so a non-integer value
                        // throws NumberFormatException.
                        office.setInapp(jsonObj.get("inapp").toString().toInt())
                    }
                    if (jsonObj.has("color")) {
                        office.setColor(jsonObj.get("color").toString())
                    }
                    list.add(office)
                }
            }
        }
        // The link list starts halfway down the screen. Its height is the screen height minus 55%
        // of the width: 640 − 198 = 442 dp on a 640 × 360 dp screen. Setting dividerHeight to 0
        // removes the lines between rows.
        myListView = ListView(context)
        myListView.dividerHeight = 0
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val layoutParameter7 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParameter7.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0.5 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter7.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter7.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeight - screenWidth * 0.55).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(myListView, layoutParameter7)


        var bv = TextView(context)
        bv.setText("蜜蜂加速器" + CommUrlApi.getVersionName(context))
        bv.setTextColor(Color.parseColor("#FFFFFF"))
        bv.setBackgroundColor(Color.parseColor("#00000000"))
        bv.setTextSize((screenWidth * 0.035).toFloat())
        bv.setGravity(Gravity.CENTER)
        val layoutParameter6 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParameter6.gravity = Gravity.BOTTOM
        layoutParameter6.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParameter6.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.12).toFloat(),
            resources.displayMetrics
        ).toInt()

        // The adapter binds each parsed Office to an office_item row, in the order the entries
        // appear in the stored array.
        var adapter = MainActivity.OfficeAdapter(
            context,
            R.layout.office_item,
            list
        );

        myListView.adapter = adapter

        // The click handler rebuilds the list from storage instead of using the captured list.
        // Position i therefore lines up with the displayed rows only while "user_links" is
        // unchanged since office_init ran.
        myListView.setOnItemClickListener { adapterView, view, i, l ->
            val context = this
            var userLink = getLocalKV(context, "user_links")

            var list = ArrayList<MainActivity.Office>(0)
            if (userLink != "") {
                var jsonArray = JSONArray(userLink)

                if (jsonArray.length() > 0) {
                    for (index in 0..jsonArray.length() - 1) {
                        var items = jsonArray.get(index).toString()
                        val jsonObj = JSONObject(items)
                        var office = MainActivity.Office();
                        if (jsonObj.has("key")) {
                            office.setName(jsonObj.get("key").toString())
                        }
                        if (jsonObj.has("value")) {
                            office.setUrl(jsonObj.get("value").toString())
                        }
                        if (jsonObj.has("inapp")) {
                            office.setInapp(jsonObj.get("inapp").toString().toInt())
                        }
                        if (jsonObj.has("icon")) {
                            office.setIcon(jsonObj.get("icon").toString())
                        }
                        if (jsonObj.has("color")) {
                            office.setColor(jsonObj.get("color").toString())
                        }
                        list.add(office)
                    }
                }
            }

            Log.e("TAG", "icon:" + list[i].getIcon())
            // Rows are dispatched by icon name: "list_share" opens FreeActivity and "list_vip"
            // opens VipActivity. Both use request code 0x8888, so returning from them triggers a
            // refresh.
            if (list[i].getIcon() == "list_share") {
                startActivityForResult(
                    Intent(
                        context,
                        FreeActivity::class.java
                    ), 0x8888
                )

            } else if (list[i].getIcon() == "list_vip") {
                startActivityForResult(
                    Intent(
                        context,
                        VipActivity::class.java
                    ), 0x8888
                )
            } else if (list[i].getIcon() == "list_faq") {
                // The FAQ URL is saved under "api_faq" before FaqActivity starts, so the value is
                // already stored when that screen opens.
                CommUrlApi.setLocalKV(this, "api_faq", list[i].getUrl())

                startActivityForResult(
                    Intent(
                        context,
                        FaqActivity::class.java
                    ), 0x8888
                )

            } else if (list.size >= i + 1 && list[i].getUrl() != "") {
                if (list[i].getInapp() == 1) {
                    CommUrlApi.openCustomUrl(this, list[i].getUrl())
                } else {
                    CommUrlApi.openUrl(context, list[i].getUrl())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The XML layout becomes the base content, and every view added afterwards is stacked on
        // top of it.
        setContentView(R.layout.layout_line)
        // The call order fixes the drawing order and initialisation. The header draws over the
        // card, and the overlay built last covers everything. showLoading below is safe to call
        // only because loading_layout has already run.
        this.layout_init()
        this.head_layout()
        this.office_init()
        this.loading_layout()
        // Exceptions thrown while starting the task are printed and do not abort onCreate.
        try {
            showLoading()
            InfoTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val context = this
        // These calls run after the first InfoTask is queued, so they start while that refresh may
        // still be in progress.
        CommUrlApi.getMyInfoInterval(context)
        CommUrlApi.getUpdateInterval(context)
    }


}
