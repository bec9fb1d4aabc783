/*
 * Builds the main screen as a column of coloured, full-width bars, and most bars open another
 * activity when tapped. onCreate places the bars and sets the shared isRunningMain flag, which
 * onDestroy clears. onResume refreshes the line bar from the stored area_name and shows the stored
 * notice only while isNeedShowNotice is true. Office and OfficeAdapter describe link rows that
 * have a name, a colour and a drawable name.
 */
package com.lordalio.network.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.R
import com.lordalio.network.isNeedShowNotice

/**
 * The hub: the chosen line, which opens LineActivity, and the entries of the other screens. Views
 * are built in code on R.layout.layout_line, sized as fractions of the screen.
 */
class MainActivity : BaseActivity() {
    /**
     * The line bar is kept so that onResume can rewrite its text each time the screen returns, for
     * example from LineActivity.
     */
    private lateinit var lineView: TextView

    /** A link of the user centre's list. */
    class Office {
        private var name: String = ""
        private var url: String = ""
        private var icon: String = ""
        private var inapp: Int = 0
        private var color: String = ""

        fun setName(name: String) { this.name = name }
        fun getName(): String = name
        fun setUrl(url: String) { this.url = url }
        fun getUrl(): String = url
        fun setIcon(icon: String) { this.icon = icon }
        fun getIcon(): String = icon
        fun setInapp(inapp: Int) { this.inapp = inapp }
        fun getInapp(): Int = inapp
        fun setColor(color: String) { this.color = color }
        fun getColor(): String = color
    }

    /** Shows each link's name, in its colour when it has one, and its icon. */
    class OfficeAdapter(context: Context, val resource: Int, list: List<Office>) :
        ArrayAdapter<Office>(context, resource, list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val office = getItem(position) as Office
            val view = convertView ?: View.inflate(context, resource, null)
            val name = view.findViewById<TextView>(R.id.office_name)
            name.text = office.getName()
            // An empty colour keeps the layout's text colour. Any other value must be a form
            // Color.parseColor accepts, such as #RRGGBB.
            if (office.getColor() != "") {
                name.setTextColor(Color.parseColor(office.getColor()))
            }
            // The icon is looked up by drawable name at run time. getIdentifier gives 0 for an
            // unknown name, and that falls back to list_default.
            val icon = context.resources.getIdentifier(office.getIcon(), "drawable", context.packageName)
            view.findViewById<ImageView>(R.id.office_icon).setImageResource(if (icon > 0) icon else R.drawable.list_default)
            return view
        }
    }

    private fun dp(value: Double): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Adds one bar. top is a fraction of screen height; each bar is 80% of the width, centred by a
     * 10% left margin, and 8% of the height tall. On a 360 by 640 dp screen, top 0.20 puts it 128
     * dp down and 51.2 dp high.
     */
    private fun addEntry(text: String, top: Double, color: String, target: Class<*>?): TextView {
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val entry = TextView(this)
        entry.text = text
        entry.gravity = Gravity.CENTER
        entry.textSize = (0.045 * width).toFloat()
        entry.setTextColor(Color.parseColor("#FFFFFF"))
        entry.setBackgroundColor(Color.parseColor(color))
        // A null target leaves the bar as a plain label, as with the app name.
        if (target != null) {
            entry.setOnClickListener { startActivity(Intent(this, target)) }
        }
        val params = FrameLayout.LayoutParams(dp(0.80 * width), dp(0.08 * height))
        params.gravity = Gravity.LEFT
        params.leftMargin = dp(0.10 * width)
        params.topMargin = dp(top * height)
        addContentView(entry, params)
        return entry
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))
        isRunningMain = true
        addEntry(getString(R.string.app_name), 0.06, "#1D222E", null)
        // The text starts empty here and is filled in onResume.
        lineView = addEntry("", 0.20, "#020048", LineActivity::class.java)
        addEntry("VIP套餐", 0.34, "#F3A925", VipActivity::class.java)
        addEntry("好友分享", 0.46, "#2D3344", ShareActivity::class.java)
        addEntry("我的订单", 0.58, "#2D3344", TicketActivity::class.java)
        addEntry("设置中心", 0.70, "#2D3344", UserActivity::class.java)
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    override fun onResume() {
        super.onResume()
        val area_name = CommUrlApi.getLocalKV(this, "area_name")
        // When no area_name is stored, the fallback label is shown instead.
        lineView.text = "当前线路: " + (if (area_name != "") area_name else "自动选择")
        val notice_message = CommUrlApi.getLocalKV(this, "notice_message")
        // The flag is cleared before the dialog opens, so the notice appears on one resume only,
        // until something sets the flag again.
        if (isNeedShowNotice && notice_message != "") {
            isNeedShowNotice = false
            CommUrlApi.build_alert(this, "公告", notice_message, "确定") {}
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so the flag is already false while the activity is torn
        // down.
        isRunningMain = false
        super.onDestroy()
    }
}
