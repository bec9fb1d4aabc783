/*
 * Builds a login and register screen entirely in code, sizing every view as a fraction of the
 * screen's width and height in dp, and adds the parts on top of an inflated base layout. onCreate
 * runs head_layout, account_layout and loading_layout in that order, so the loading overlay is
 * added last and covers the rest. The two buttons run doRegister and doLogin, which check the
 * account and password fields, show the overlay and start a background task. Each task reads the
 * two fields, calls CommUrlApi, hides the overlay and then stores the returned user values or
 * shows an alert.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.R
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    /**
     * lateinit fields must be assigned by the layout methods before they are read; calling
     * showLoading, hideLoading or the validators before onCreate has run them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var indicator: TextView
    private lateinit var lineTip: TextView
    /**
     * Container for the two input rows and the three buttons, all placed by top margins relative
     * to it.
     */
    private lateinit var account_bg: FrameLayout
    /**
     * Full-screen overlay that is GONE until showLoading makes it VISIBLE.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var _progress_tip_text: TextView
    private lateinit var head_bg: FrameLayout
    private lateinit var phone_bg: FrameLayout
    /**
     * Assigned in account_layout and read by the validators and, through the activity reference,
     * by both background tasks.
     */
    private lateinit var accountEdit: EditText
    private lateinit var passwdEdit: EditText
    /**
     * Set by head_layout to 30% of the screen width and 6% of the screen height in dp; for example
     * 108 and 46.8 on a 360 x 780 dp screen.
     */
    private var segWidth: Float = 0F
    private var segHeight: Float = 0F
    var selectIndex: Int = 0



    var _this: LoginActivity = this


    /**
     * Reads a string from the private preferences file named after the package; getString returns
     * the "" default when the key is missing.
     */
    public fun getLocalKV(context: Context, key: String): String {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, "").toString()
    }

    /**
     * Writes one string into the same preferences file that getLocalKV reads, overwriting any
     * earlier value for the key.
     */
    public fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.lordalio.network", Context.MODE_PRIVATE)

        val lc_setting: SharedPreferences.Editor = sharedPreferences.edit()
        lc_setting.putString(key, value)
        // commit writes to disk synchronously and returns a success flag, which is ignored here.
        lc_setting.commit()
    }


    @Deprecated(message = "This method has been deprecated in favor of using the\n      {@link OnBackPressedDispatcher} via {@link #getOnBackPressedDispatcher()}.\n      The OnBackPressedDispatcher controls how back button events are dispatched\n      to one or more {@link OnBackPressedCallback} objects.")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Places an empty header strip and a back button that closes the activity. Sizes are computed
     * in dp and turned back into pixels by applyDimension.
     */
    fun head_layout() {
        val widthPixels: Int = this.getResources().getDisplayMetrics().widthPixels
        val heightPixels: Int = this.getResources().getDisplayMetrics().heightPixels
        val density: Float = this.getResources().getDisplayMetrics().density
        // Dividing by density gives dp. For example, 1080 x 2340 px at density 3 gives width 360
        // and height 780.
        val width = widthPixels / density
        val height = heightPixels / density
        // segWidth and segHeight are only assigned here, so their values depend on this method
        // having run.
        segWidth = (0.30 * width).toFloat()
        segHeight = (0.06 * height).toFloat()
        val context = this
        head_bg = FrameLayout(context)


        var l_params: FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(-2, -2)
        // 3 is Gravity.LEFT, so the margins are measured from the top-left corner. The -2
        // arguments are WRAP_CONTENT, and the width and height set below override them.
        l_params.gravity = 3
        // applyDimension multiplies dp by density. For example, 0.17 x 780 = 132.6 dp becomes
        // 397.8 px and toInt truncates it to 397.
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.17 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // A width of the full dp width times density gives back roughly the screen's pixel width,
        // e.g. 360 x 3 = 1080.
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        // addContentView stacks views over the inflated layout, and each later call draws above
        // the earlier ones.
        this.addContentView(head_bg, l_params)
        val back_btn = ImageView(context)
        back_btn!!.setImageResource(R.drawable.back)
        // finish closes this activity, the same result as the default back behaviour.
        back_btn!!.setOnClickListener(View.OnClickListener {
            finish()
        })

        var l_params1: FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(-2, -2)
        l_params1.gravity = 3
        l_params1.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        // With a left margin of 0.85 of the width and a width of 0.10, the button's right edge
        // sits at 95% of the screen width, e.g. 306 to 342 dp on a 360 dp screen.
        l_params1.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.85 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Width and height both use 0.10 x width, so the button is square (36 dp at width 360).
        l_params1!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.10 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params1!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.10 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        // This is added after head_bg, so it draws above the header strip.
        this.addContentView(back_btn, l_params1)


    }

    /**
     * Builds the logo, title, account and password rows and the register, login and
     * forgot-password buttons. It also assigns accountEdit and passwdEdit, which the validators
     * and tasks depend on.
     */
    fun account_layout() {
        val widthPixels: Int = this.getResources().getDisplayMetrics().widthPixels
        val heightPixels: Int = this.getResources().getDisplayMetrics().heightPixels
        val density: Float = this.getResources().getDisplayMetrics().density
        val width = widthPixels / density
        val height = heightPixels / density


        val context = this
        // Children of account_bg are offset from its top edge, which sits at 30% of the screen
        // height. A child top margin of 0.10 x height therefore lands at 40% of the screen.
        account_bg = FrameLayout(context)


        var l_params: FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(-2, -2)
        l_params.gravity = 3
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.30 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        ).toInt()
        // The height is 0.80 of the screen, so with a 0.30 top margin the container reaches past
        // the bottom edge. The lowest child, at 0.40 to 0.46, still falls on screen at 70% to 76%.
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.80 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        this.addContentView(account_bg, l_params)


        // Rounded row holding the account field; 0.70 of the width with a 0.15 left margin centres
        // it horizontally.
        val account_bg1 = FrameLayout(context)


        l_params = FrameLayout.LayoutParams(-2, -2)

        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_bg.addView(account_bg1, l_params)


        val logo = ImageView(context)
        logo.setBackgroundResource(R.drawable.logo)

        l_params = FrameLayout.LayoutParams(-2, -2)

        // The logo is added to the content view directly, not to account_bg, so its margins are
        // measured from the top of the screen.
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The left margin of 0.5 x width minus half the logo size centres it. For example, 180 -
        // 70.2 = 109.8 dp, plus half of 140.4 dp gives 180.
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            ((0.50 * width) - (0.09 * height)).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        // Width and height both come from the screen height, so the logo stays square whatever the
        // aspect ratio.
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.18 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.18 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(logo, l_params)

        // setTextSize(float) is in sp, so 0.050 x 360 gives 18 sp. The title is placed at 22% of
        // the screen height across the full width.
        val login_tip = TextView(context)

        // 设置字符串
        login_tip.setText("注册登录");

        // 设置字体大小
        login_tip.setTextSize((0.050 * width).toFloat());

        // 设置居中模式
        login_tip.setGravity(Gravity.CENTER);

        // 设置字符颜色
        login_tip.setTextColor(Color.parseColor("#020048"));

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.22 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.05 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(login_tip, l_params)

        val nick_icon = ImageView(context)
        nick_icon.setImageResource(R.drawable.sign_account)

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.050 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        val usage_nick = TextView(context)

        usage_nick.setBackgroundColor(Color.parseColor("#F3F2F6"))

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // A corner radius of 0.035 x height is half the row height of 0.07 x height, so the ends
        // are fully round; for example, radius 27.3 for a 54.6 dp row.
        var drawable: GradientDrawable = GradientDrawable()
        drawable.setCornerRadius(  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*height).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable.setColor(Color.parseColor("#F3F2F6"))

        // setBackground replaces the flat colour set just above with the rounded drawable.
        usage_nick!!.setBackground(drawable)
        // The pill goes in first, so the EditText added later draws on top of it.
        account_bg1.addView(usage_nick, l_params)

        accountEdit = EditText(context)


        accountEdit.setHint("输入账号")
        accountEdit.setHintTextColor(Color.parseColor("#626875"))
        accountEdit.setTextColor(Color.parseColor("#020048"))
        // A transparent background lets the rounded pill behind the field show through.
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"))

        // This text size is in sp and taken from the height: 0.025 x 780 = 19.5 sp.
        accountEdit.setTextSize((0.025 * height).toFloat());
        accountEdit.setGravity((Gravity.CENTER_VERTICAL))
        accountEdit.setSingleLine();
        accountEdit.setPadding(0,0,0,0);
        // Prefills the account last saved by doLogin under "account_default"; an empty value
        // leaves only the hint.
        var default_account :String = CommUrlApi.getLocalKV(context,"account_default")
        Log.e("TAG",default_account)
        if(default_account!=""){
            accountEdit.setText(default_account.toString())
        }

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.050 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        // The field is 0.50 of the width inside a 0.70 row with a 0.05 left inset, leaving the
        // rest of the row empty.
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.50f*width),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_bg1.addView(accountEdit, l_params)

        // Password row, placed 0.10 x height below the account row inside account_bg.
        val account_bg2 = FrameLayout(context)


        l_params = FrameLayout.LayoutParams(-2, -2)

        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.10 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        account_bg.addView(account_bg2, l_params)

        val account_bg3 = TextView(context)

        account_bg3.setBackgroundColor(Color.parseColor("#2D3344"))

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Same half-height radius as the account pill, so both rows match.
        var drawable1: GradientDrawable = GradientDrawable()
        drawable1.setCornerRadius(  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*height).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable1.setColor(Color.parseColor("#F3F2F6"))

        account_bg3.setBackground(drawable1)
        account_bg2.addView(account_bg3, l_params)

        val password_icon = ImageView(context)
        password_icon.setImageResource(R.drawable.sign_password)

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.050 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.03 * height).toFloat(),
            resources.displayMetrics
        ).toInt()

        // Password entry with the same look and sizing as the account field.
        passwdEdit = EditText(context)


        passwdEdit.setHint("输入密码")
        passwdEdit.setHintTextColor(Color.parseColor("#626875"))
        passwdEdit.setTextColor(Color.parseColor("#020048"))
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"))

        passwdEdit.setTextSize((0.025 * height).toFloat());
        passwdEdit.setGravity((Gravity.CENTER_VERTICAL))
        passwdEdit.setSingleLine();
        passwdEdit.setPadding(0,0,0,0);

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.050 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.50f*width),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Added after account_bg3, so it draws above the rounded pill.
        account_bg2.addView(passwdEdit, l_params)


        // The register button at 0.20 x height inside account_bg runs doRegister.
        val register_btn = TextView(context)

        register_btn.setText("注册并登录");

        register_btn.setGravity(Gravity.CENTER);

        // 设置字体大小
        register_btn.setTextSize((0.050 * width).toFloat());

        // 设置文本颜色
        register_btn.setTextColor(Color.parseColor("#020048"))

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.20 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The drawable variable is reused; each button gets a new GradientDrawable, so changing
        // one background does not alter another.
        drawable = GradientDrawable()
        drawable.setCornerRadius(  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*height).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable.setColor(Color.parseColor("#FFE000"))

        register_btn!!.setBackground(drawable)
        register_btn.setOnClickListener {  doRegister()}
        account_bg.addView(register_btn, l_params)

        // The login button sits 0.30 x height into account_bg, i.e. at 60% of the screen height.
        val login_btn = TextView(context)


        login_btn.setText("登     录");

        login_btn.setGravity(Gravity.CENTER);

        // 设置字体大小
        login_btn.setTextSize((0.050 * width).toFloat());

        // 设置文本颜色
        login_btn.setTextColor(Color.parseColor("#FFFFFF"))

        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.30 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.70 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.07 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        drawable = GradientDrawable()
        drawable.setCornerRadius(  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*height).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable.setColor(Color.parseColor("#020048"))

        login_btn!!.setBackground(drawable)
        // doLogin saves the account and starts LoginTask once both fields pass validation.
        login_btn.setOnClickListener { doLogin() }
        account_bg.addView(login_btn, l_params)

        val forgotten_password_btn = TextView(context)

        forgotten_password_btn.setText("忘记密码?");

        // 设置字体大小
        forgotten_password_btn.setTextSize((0.050 * width).toFloat());

        forgotten_password_btn.setGravity(Gravity.CENTER);

        // 设置文本颜色
        forgotten_password_btn.setTextColor(Color.parseColor("#020048"))

        // Full-width centred text link at 0.40 x height inside account_bg.
        l_params = FrameLayout.LayoutParams(-2, -2)
        l_params!!.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.40 * height).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.00 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.gravity = 3
        l_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (1.00 * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        l_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.06 * height).toFloat(),
            resources.displayMetrics
        ).toInt()


        forgotten_password_btn!!.setOnClickListener {

            // The address is read at click time, so a value stored after layout, e.g. by
            // CommUrlApi.updateInfo after a login, is used. The click does nothing when the stored
            // value is empty.
            var forgot_urls:String = CommUrlApi.getLocalKV(this,"api_forgot")
            if(forgot_urls!=""){
                CommUrlApi.openCustomUrl(this,forgot_urls);
            }
        }

        account_bg.addView(forgotten_password_btn, l_params)

    }

    /**
     * Builds the blocking progress overlay: a translucent full-screen layer with a centred black
     * box holding a spinning image and a tip text. It must run after the other layout methods so
     * that it sits on top.
     */
    fun loading_layout() {
        val widthPixels: Int = this.getResources().getDisplayMetrics().widthPixels
        val heightPixels: Int = this.getResources().getDisplayMetrics().heightPixels
        val density: Float = this.getResources().getDisplayMetrics().density
        val width = widthPixels / density
        val height = heightPixels / density



        val context = this

        loading_node_bg = FrameLayout(context)
        // An alpha of 160 out of 255 dims the screen by about 63% black.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // A clickable overlay consumes touches, so the buttons underneath cannot be pressed while
        // it is VISIBLE.
        loading_node_bg.setClickable(true)
        // -1 is MATCH_PARENT, so the overlay covers the whole content area.
        val l_params = FrameLayout.LayoutParams(-1, -1)
        l_params.gravity = Gravity.CENTER

        this.addContentView(loading_node_bg, l_params)

        val loading_node = FrameLayout(context)


        loading_node.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node.setClickable(true)
        loading_node.setVisibility(View.VISIBLE)
        // MATCH_PARENT is then overridden by the explicit width and height below.
        var loading_tips_params =
            FrameLayout.LayoutParams(-1, -1)
        loading_tips_params.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0 * height.toDouble()).toFloat(), resources.displayMetrics).toInt()
        // Square box 0.24 x width on each side, e.g. 86.4 dp on a 360 dp screen, centred by the
        // gravity below.
        loading_tips_params.width =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.24 * width).toFloat(),
                resources.displayMetrics
            ).toInt()
        loading_tips_params.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.24 * width).toFloat(),
                resources.displayMetrics
            ).toInt()
        loading_tips_params.gravity = Gravity.CENTER


        var drawable: GradientDrawable = GradientDrawable()
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02*width).toFloat(), resources.displayMetrics).toInt().toFloat())
        drawable.setColor(Color.parseColor("#000000"))
        // The rounded black drawable replaces the translucent colour set above.
        loading_node!!.setBackground(drawable)

        loading_node_bg.addView(loading_node, loading_tips_params)

        val progress_cicle = ImageView(context)
        progress_cicle.setBackgroundResource(R.drawable.loading)

        val progress_cicle_params = FrameLayout.LayoutParams(-2, -2)
        progress_cicle_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0f * height).toFloat(), resources.displayMetrics).toInt()
        progress_cicle_params.gravity = Gravity.CENTER;
        // A spinner of 0.10 x width (36 dp) fits inside the 86.4 dp box.
        progress_cicle_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10 * width).toFloat(), resources.displayMetrics).toInt()
        progress_cicle_params.height =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10 * width).toFloat(), resources.displayMetrics).toInt()
        // Pivot at 0.5, 0.5 relative to itself, so the image turns about its own centre.
        val rotateAni = RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        // Each full turn takes 500 ms; INFINITE with RESTART repeats it from 0 degrees until the
        // view goes away.
        rotateAni.setDuration(500)
        rotateAni.setFillAfter(true);
        rotateAni.setRepeatMode(Animation.RESTART);
        rotateAni.setRepeatCount(Animation.INFINITE);
        // The animation is started before the view is attached; it plays once the view is drawn,
        // including after the overlay becomes VISIBLE.
        progress_cicle.startAnimation(rotateAni);
        loading_node.addView(progress_cicle, progress_cicle_params)

        _progress_tip_text = TextView(context)

        // 设置字符串
        _progress_tip_text.setText("数据载入中...");
        _progress_tip_text.setTextColor(Color.rgb(255, 255, 255));
        // Sized from the height in sp: 0.015 x 780 = 11.7 sp.
        _progress_tip_text.setTextSize((0.015 * height).toFloat());
        _progress_tip_text.setGravity(Gravity.CENTER);

        // The tip text sits below the spinner on the loading node
        loading_tips_params = FrameLayout.LayoutParams(-2, -2)
        // With CENTER gravity a top margin shifts the view down by that amount. 0.095 x width is
        // 34.2 dp, just under the 36 dp spinner height.
        loading_tips_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.095 * width).toFloat(), resources.displayMetrics).toInt()
        loading_tips_params.gravity = Gravity.CENTER;
        loading_tips_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.25f * width).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_tips_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.10 * width).toFloat(), resources.displayMetrics).toInt()
        loading_node.addView(_progress_tip_text, loading_tips_params)
    }



    /**
     * The overlay's visibility and its tip text change what the user sees. The text is set on
     * _progress_tip_text, which is the view described in loading_layout.
     */
    public fun showLoading(str:String){
        _progress_tip_text.setText(str);
        loading_node_bg.setVisibility(View.VISIBLE);
    }

    /**
     * Both tasks call this first in onPostExecute, so the overlay is cleared on success, on a
     * server message and on failure.
     */
    public fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE);
    }

    /**
     * setContentView must come first, because addContentView adds to the window content that it
     * creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)

        // The call order sets the stacking: header, then form, then the overlay on top of both.
        head_layout()

        account_layout()
        // This assigns loading_node_bg and _progress_tip_text, which showLoading and hideLoading
        // need.
        loading_layout()

    }

    fun showLines(line_str:String) {
    }


    /**
     * Checks the password length and shows an alert for the first rule that fails. An empty field
     * gets its own message, 1 to 5 or more than 30 characters get the format message, and for
     * example 6 or 30 characters return true.
     */
    public fun isValidPasswd():Boolean{
        if(passwdEdit.text.length==0){
            var tip_message : String = String.format("密码不能为空")
            CommUrlApi.build_alert(this,"提示", tip_message,"确定") {
            }
            return false
        }

        // length counts UTF-16 chars of the editable text, so a character outside the BMP counts
        // as 2.
        if(passwdEdit.text.length>30||passwdEdit.text.length < 6 ) {
            var tip_message : String = String.format("密码格式错误，密码须为6-30个字符")
            CommUrlApi.build_alert(this,"提示", tip_message,"确定") {
            }
            return false
        }
        return true;
    }


    /**
     * Same rules as isValidPasswd applied to the account field: non-empty and 6 to 30 chars.
     */
    public fun isValidAccount():Boolean{
        if(accountEdit.text.length==0){
            var tip_message : String = String.format("账号不能为空")
            CommUrlApi.build_alert(this,"提示", tip_message,"确定") {
            }
            return false
        }

        // Example: a 5-char account fails here, while 6 passes.
        if(accountEdit.text.length>30||accountEdit.text.length < 6 ) {
            var tip_message : String = String.format("账号格式错误，账号须为6-30个字符")
            CommUrlApi.build_alert(this,"提示", tip_message,"确定") {
            }
            return false
        }
        return true;
    }


    /**
     * Validates, shows the overlay with its own tip and starts RegisterTask. It does not save the
     * account as the default, unlike doLogin.
     */
    public fun doRegister():Unit{
        // Account errors are reported before password errors, and only one alert is shown per tap.
        if(!isValidAccount()){
            return;
        }

        if(!isValidPasswd()){
            return;
        }

        showLoading("注册中..")
        // The activity itself is passed as the task's Context parameter; doInBackground casts it
        // back to LoginActivity.
        RegisterTask().execute(this);
    }


    /**
     * Same flow as doRegister but runs LoginTask. It also stores the account under
     * "account_default" before the request is sent.
     */
    public fun doLogin():Unit{
        if(!isValidAccount()){
            return;
        }

        if(!isValidPasswd()){
            return;
        }

        // This is saved even if the login later fails, so the field is prefilled with it next time
        // account_layout runs.
        CommUrlApi.setLocalKV(this, "account_default", accountEdit.text.toString())
        showLoading("登录中..")
        LoginTask().execute(this);
    }

    /**
     * Static nested task: it holds no implicit activity reference and gets the activity from
     * execute's argument. doInBackground fills context and _this, which onPostExecute reads
     * afterwards.
     */
    class LoginTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj:JSONObject
        lateinit var context:Context
        lateinit var _this:LoginActivity;

        /**
         * Reads both fields through the activity and passes them to CommUrlApi.doLogin, returning
         * its raw string response.
         */
        fun doRequest(context: Context): String {
            val detect_lat: String = ""
            val acc: String = _this.accountEdit.text.toString()
            val passwd: String = _this.passwdEdit.getText().toString()
            return CommUrlApi.doLogin(context, acc, detect_lat, passwd)
        }

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast throws ClassCastException unless execute was given a LoginActivity.
            _this = context as LoginActivity
            return doRequest(context)
        }
        override fun onPreExecute() {
        }

        /**
         * Runs on the main thread with the response. A non-empty JSON body with code 0 stores the
         * user values, shows msg and finishes. A non-zero code with msg shows that msg. Every
         * other case falls through to the generic alert at the end.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading();
            // An empty result skips parsing and goes straight to the generic alert.
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)

                    if (jsonObj.has("code")) {
                        // toString then toInt accepts both a numeric code and a numeric string
                        // such as "0".
                        var code = jsonObj.get("code").toString().toInt()
                        if (code == 0) {
                            // Each field is stored only if present, so a missing key keeps
                            // whatever value was saved earlier.
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this, "user_token", jsonObj.get("token").toString())
                            }


                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this, "user_level", jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this, "user_nick", jsonObj.get("username").toString())
                            }

                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this, "level_name", jsonObj.get("level_name").toString())
                            }

                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this, "user_endtime", jsonObj.get("endtime").toString())
                            }

                            // code_info is handed to CommUrlApi.updateInfo as its string form.
                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString());
                            }


                            // get throws JSONException when msg is missing, which sends control to
                            // the catch block and then the generic alert, skipping finish.
                            CommUrlApi.build_alert(_this, "提示",jsonObj.get("msg").toString(), "确定") {

                            }

                            // finish closes the login screen, and return keeps the generic alert
                            // below from showing as well.
                            _this.finish();



                            return
                        }else {
                            // A non-zero code without msg falls out of this block to the generic
                            // alert.
                            if (jsonObj.has("msg")) {
                                var tip_message: String = jsonObj.get("msg").toString()

                                CommUrlApi.build_alert(_this, "提示", tip_message, "确定") {

                                }
                                return
                            }
                        }
                    }
                } catch ( e: JSONException) {
                    // A malformed body is only logged here; the generic alert after the if still
                    // tells the user.
                    e.printStackTrace()
                }
            }
            // Reached for an empty result, a body without code, a non-zero code without msg, or a
            // JSON error.
            CommUrlApi.build_alert(_this, "提示", "服务器繁忙，请稍后再试", "确定") {

            }
        }
    }




    /**
     * Mirrors LoginTask step for step, but calls CommUrlApi.doRegister. On code 0 it stores the
     * same five keys.
     */
    class RegisterTask : AsyncTask<Context, Void, String>() {
        lateinit var jsonObj:JSONObject
        lateinit var context:Context
        lateinit var _this:LoginActivity

        /**
         * Reads the same two fields as LoginTask.doRequest and sends them to the register call.
         */
        fun doRequest(context: Context): String {
            val detect_lat: String = ""
            val acc: String = _this.accountEdit.text.toString()
            val passwd: String = _this.passwdEdit.getText().toString()
            return CommUrlApi.doRegister(context, acc, detect_lat, passwd)
        }

        /**
         * The params[0] cast has the same precondition as in LoginTask.
         */
        override fun doInBackground(vararg params: Context): String {



            context = params[0]
            _this = context as LoginActivity

            return doRequest(context)
        }
        override fun onPreExecute() {
        }

        override fun onPostExecute(result: String) {

            // The overlay is hidden before any outcome is handled, so an alert never appears under
            // it.
            _this.hideLoading();
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)

                    if (jsonObj.has("code")) {
                        var code = jsonObj.get("code").toString().toInt()
                        // On success this finishes the activity just as a login does, leaving the
                        // stored token and user values for other screens.
                        if (code == 0) {
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this, "user_token", jsonObj.get("token").toString())
                            }


                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this, "user_level", jsonObj.get("level").toString())
                            }

                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this, "level_name", jsonObj.get("level_name").toString())
                            }

                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this, "user_endtime", jsonObj.get("endtime").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this, "user_nick", jsonObj.get("username").toString())
                            }


                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString());
                            }


                            CommUrlApi.build_alert(_this, "提示",jsonObj.get("msg").toString(), "确定") {

                            }

                            _this.finish();
                            return
                        }else {
                            if (jsonObj.has("msg")) {
                                var tip_message: String = jsonObj.get("msg").toString()

                                CommUrlApi.build_alert(_this, "提示", tip_message, "确定") {

                                }
                                return
                            }
                        }
                    }
                } catch ( e: JSONException) {
                    e.printStackTrace()
                }
            }
            // The same fallback message as LoginTask covers every path that did not return above.
            CommUrlApi.build_alert(_this, "提示", "服务器繁忙，请稍后再试", "确定") {

            }
        }
    }
}
