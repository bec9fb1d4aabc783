/*
 * Builds a full-screen share page in code, with no XML layout for its widgets: a header, a share
 * code, a QR image, a copy button, a stats line and a rules text, plus a loading overlay on top.
 * All views are stacked with addContentView and placed by absolute margins, each taken as a
 * fraction of the screen's width or height in dp. onCreate builds the views, fills them from
 * SharedPreferences through updateQR, then shows the overlay and starts InfoTask. InfoTask fetches
 * fresh data off the main thread and stores it. It then hides the overlay and calls updateQR
 * again, so the page first shows cached values and then refreshed ones. The nested QRCodeUtil
 * turns the stored share URL into a black-and-white bitmap with the avatar drawn at its centre.
 */
package com.lordalio.network.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import com.lordalio.network.R

import java.io.File

import org.json.JSONObject

/**
 * Activity whose lateinit view fields are set only by the layout methods, so those methods must
 * run before updateQR, showLoading or hideLoading touch the fields.
 */
class ShareActivity : BaseActivity() {

    /**
     * Last URL a QR image was made for; updateQR compares against it to skip rebuilding the bitmap
     * when the stored URL has not changed.
     */
    private var share_url = ""
    private var api_share: String ?=  null
    /**
     * Header strip created in head_layout; the back button and title are its children.
     */
    private lateinit var head_bg: FrameLayout
    /**
     * Shows the stored "code" value; it is set in layout_init and refreshed in updateQR.
     */
    private lateinit var myCode: TextView
    /**
     * Invite-count and stats line, empty until updateQR fills it.
     */
    private lateinit var myShare: TextView
    /**
     * Multi-line rules text rendered from stored HTML; tapping it opens FreeActivity.
     */
    private lateinit var buyTips: TextView
    /**
     * Target of the generated QR bitmap, clipped to a rounded outline.
     */
    private lateinit var qrcodeView: ImageView
    /**
     * Full-screen overlay built in loading_layout; showLoading and hideLoading only toggle its
     * visibility.
     */
    private lateinit var loading_node_bg: FrameLayout

    /**
     * Reads a string from the app's private preference file; a missing key gives the default "".
     */
    fun getLocalKV(context: Context, key: String): String {
        val sharedPref = context.getSharedPreferences(
            "com.lordalio.network", Context.MODE_PRIVATE)
        val value = sharedPref.getString(key, "")
        // The template turns the nullable String? into a String; a null value would become the
        // text "null".
        return "$value"
    }

    /**
     * Writes one string to the same preference file getLocalKV reads from.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPref = context.getSharedPreferences(
            "com.lordalio.network", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString(key, value)
            // commit() writes synchronously on the calling thread, so a following getLocalKV sees
            // the value; its boolean result is ignored.
            commit()
        }
    }

    /**
     * Asks for storage write and read access only when write access is not yet granted; the answer
     * arrives later through the activity's permission callback with request code 1.
     */
    fun reqPermission(context: Context) {
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG", "ActivityCompat.requestPermissions")
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                1);
        }
    }

    /**
     * Adds the full-screen background image, a centred logo and a header strip with a back button
     * and a title. Sizes are in dp: for example, 1080 px at density 3 gives width 360, so the logo
     * is 0.3*360 = 108 dp square at left margin 126 dp.
     */
    fun head_layout() {
        // Pixels divided by density gives dp, and applyDimension with COMPLEX_UNIT_DIP multiplies
        // by density again, so the full width maps back to the full pixel width.
        var width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Paints the window behind all content, visible wherever the added views leave gaps.
        window.decorView.setBackgroundColor(Color.parseColor("#1D222E"))

        val context = this

        val bg = TextView(context)
        bg.setBackgroundResource(R.drawable.share_bg)
        val param_bg = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_bg.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        param_bg.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        param_bg.gravity = Gravity.LEFT
        param_bg.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), resources.displayMetrics).toInt()
        param_bg.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), resources.displayMetrics).toInt()
        // Each addContentView call stacks a view on top of earlier ones, so the later views below
        // sit above this background.
        addContentView(bg, param_bg);

        val logo = TextView(context)
        logo.setBackgroundResource(R.drawable.logo)
        val param_logo = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A left margin of 0.35 width plus a width of 0.3 width leaves 0.35 on each side, which
        // centres the logo; its height reuses the width so it stays square.
        param_logo.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.35f, resources.displayMetrics).toInt()
        param_logo.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.1f, resources.displayMetrics).toInt()
        param_logo.gravity = Gravity.LEFT
        param_logo.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.3f, resources.displayMetrics).toInt()
        param_logo.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.3f, resources.displayMetrics).toInt()
        addContentView(logo, param_logo);

        head_bg = FrameLayout(context)
        // The leading 00 is the alpha byte, so the header strip is fully transparent and only
        // groups its children.
        head_bg.setBackgroundColor(Color.parseColor("#001D222E"))
        val param_head_bg = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_head_bg.gravity = Gravity.LEFT
        param_head_bg.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), resources.displayMetrics).toInt()
        param_head_bg.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.07f, resources.displayMetrics).toInt()
        addContentView(head_bg, param_head_bg);

        val img_back = ImageView(context)
        img_back.setImageResource(R.drawable.back)
        // Back arrow closes this activity.
        img_back.setOnClickListener {
            finish()
        }
        val param_img_back = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_img_back.gravity = Gravity.LEFT
        param_img_back.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.02f, resources.displayMetrics).toInt()
        // Placed at 85% of the width with a width of 10%, which leaves 5% on the right edge.
        param_img_back.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.85f, resources.displayMetrics).toInt()
        param_img_back.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.1f, resources.displayMetrics).toInt()
        param_img_back.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.1f, resources.displayMetrics).toInt()
        head_bg.addView(img_back, param_img_back);

        val head_title = TextView(context)
        head_title.setText("好友分享")
        head_title.setTextColor(Color.parseColor("#FCF1DE"));
        head_title.setGravity(Gravity.CENTER)
        // setTextSize with one argument takes sp, so at width 360 dp this is 19.8 sp.
        head_title.setTextSize(width.toFloat() * 0.055f)
        val param_head_title = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_head_title.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        param_head_title.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.35f, resources.displayMetrics).toInt()
        param_head_title.gravity = Gravity.LEFT
        param_head_title.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.3f, resources.displayMetrics).toInt()
        param_head_title.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.08f, resources.displayMetrics).toInt()
        head_bg.addView(head_title, param_head_title)
    }

    /**
     * Builds the modal loading overlay: a dimmed full-screen layer holding a centred black rounded
     * box with a spinning image and a caption. It starts GONE and is shown only through
     * showLoading.
     */
    fun loading_layout() {
        var width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        val context = this
        loading_node_bg = FrameLayout(context)
        // Alpha 160 of 255 dims the page behind the overlay without hiding it.
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        // A clickable layer takes touches, so views under the overlay cannot be tapped while it is
        // visible.
        loading_node_bg.setClickable(true)
        val param_loading_node_bg = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        param_loading_node_bg.gravity = Gravity.CENTER
        addContentView(loading_node_bg, param_loading_node_bg)

        val control = FrameLayout(context)
        control.setBackgroundColor(Color.argb(160,0,0,0))
        control.setClickable(true)
        control.setVisibility(View.VISIBLE)
        val param_c = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        param_c.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        // Explicit width and height override the MATCH_PARENT values, giving a 0.24*width square
        // box; at 360 dp that is 86.4 dp.
        param_c.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.24f, resources.displayMetrics).toInt()
        param_c.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.24f, resources.displayMetrics).toInt()
        param_c.gravity = Gravity.CENTER
        val background = GradientDrawable()
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.02f, resources.displayMetrics).toInt().toFloat())
        background.setColor(Color.parseColor("#000000"))
        control.background = background;
        loading_node_bg.addView(control, param_c);

        val loading = ImageView(context)
        loading.setBackgroundResource(R.drawable.loading)
        val param_loading = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_loading.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        param_loading.gravity = Gravity.CENTER
        param_loading.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.1f, resources.displayMetrics).toInt()
        param_loading.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.1f, resources.displayMetrics).toInt()
        // Full turn about the image's own centre; at 500 ms per turn, repeated without end, it
        // spins for as long as the view exists.
        val rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.setDuration(500)
        rotateAnimation.setFillAfter(true)
        rotateAnimation.setRepeatMode(Animation.RESTART)
        rotateAnimation.setRepeatCount(Animation.INFINITE)
        loading.startAnimation(rotateAnimation)
        control.addView(loading, param_loading)

        val loading_desc = TextView(context)
        loading_desc.setText("数据载入中...")
        loading_desc.setTextColor(Color.rgb(255, 255, 255));
        loading_desc.setTextSize(height.toFloat() * 0.015f)
        loading_desc.setGravity(Gravity.CENTER)
        val param_loading_desc = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Pushes the caption below the spinner, which is centred in the same box.
        param_loading_desc.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.095f, resources.displayMetrics).toInt()
        param_loading_desc.gravity = Gravity.CENTER
        param_loading_desc.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.25f, resources.displayMetrics).toInt()
        param_loading_desc.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.1f, resources.displayMetrics).toInt()
        control.addView(loading_desc, param_loading_desc)
    }

    /**
     * Requires loading_layout to have run; otherwise the lateinit field throws.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Lays out the main content: a card behind the code, the code text, a white QR frame with the
     * QR view, the stats line, the copy button with its label and icon, and the rules text.
     * Margins are fractions of screen dp, so positions scale with the device, not with the
     * content.
     */
    fun layout_init() {
        var width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        val context = this

        val bg_my_code = TextView(context)
        bg_my_code.setBackgroundColor(Color.parseColor("#2D3344"))
        val param_bg_my_code = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_bg_my_code.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.1f * height, resources.displayMetrics).toInt()
        param_bg_my_code.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.05f, resources.displayMetrics).toInt()
        param_bg_my_code.gravity = Gravity.LEFT
        param_bg_my_code.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.9f, resources.displayMetrics).toInt()
        param_bg_my_code.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height *0.08f, resources.displayMetrics).toInt()
        val background_bg_my_code = GradientDrawable()
        background_bg_my_code.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width * 0.03f, resources.displayMetrics).toInt().toFloat())
        background_bg_my_code.setColor(Color.parseColor("#2D3344"))
        bg_my_code.background = background_bg_my_code
        addContentView(bg_my_code, param_bg_my_code)

        val title_my_code = TextView(context)
        title_my_code.setText("专属分享码")
        title_my_code.setSingleLine()
        title_my_code.ellipsize = TextUtils.TruncateAt.MIDDLE
        title_my_code.setTextColor(Color.parseColor("#020048"));
        // Sized by width while the code below is sized by height, so their ratio changes with the
        // screen's aspect.
        title_my_code.setTextSize(width * 0.04f)
        title_my_code.setGravity(Gravity.CENTER)
        val param_title_my_code = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_title_my_code.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.27f, resources.displayMetrics).toInt()
        param_title_my_code.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.3f, resources.displayMetrics).toInt()
        param_title_my_code.gravity = Gravity.LEFT
        param_title_my_code.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.4f, resources.displayMetrics).toInt()
        param_title_my_code.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.03f, resources.displayMetrics).toInt()
        addContentView(title_my_code, param_title_my_code);


        this.myCode = TextView(context)
        // Starts with the cached code; updateQR sets it again after the background fetch.
        this.myCode.setText(CommUrlApi.getLocalKV(context, "code"))
        this.myCode.setSingleLine()
        this.myCode.ellipsize = TextUtils.TruncateAt.MIDDLE
        this.myCode.setTextColor(Color.parseColor("#020048"));
        this.myCode.setTextSize(height * 0.04f)
        this.myCode.setGravity(Gravity.CENTER)
        this.myCode.getPaint().setFakeBoldText(true)
        val param_my_code = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_my_code.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.30f, resources.displayMetrics).toInt()
        param_my_code.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() * 0.3f, resources.displayMetrics).toInt()
        param_my_code.gravity = Gravity.LEFT
        param_my_code.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.4f, resources.displayMetrics).toInt()
        param_my_code.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.05f, resources.displayMetrics).toInt()
        addContentView(myCode, param_my_code);


        val frame_qr = FrameLayout(context)
        frame_qr.setBackgroundColor(Color.parseColor("#2D3344"))
        val param_qr_frame = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_qr_frame.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.38f, resources.displayMetrics).toInt()
        // Centres a square of side 0.3*height horizontally. At 360x780 dp the side is 234 dp and
        // the left margin is 180 - 117 = 63 dp.
        param_qr_frame.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.5f - height * 0.15f, resources.displayMetrics).toInt()
        param_qr_frame.gravity = Gravity.LEFT
        param_qr_frame.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.3f, resources.displayMetrics).toInt()
        param_qr_frame.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.3f, resources.displayMetrics).toInt()
        val background_qr = GradientDrawable()
        background_qr.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width * 0.03f, resources.displayMetrics).toInt().toFloat())
        background_qr.setColor(Color.parseColor("#FFFFFF"))
        frame_qr.background = background_qr
        addContentView(frame_qr, param_qr_frame);

        this.qrcodeView = ImageView(context)
        qrcodeView.setBackgroundColor(Color.parseColor("#000000"))
        val param_qr = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_qr.topMargin   = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() *  0.39f, resources.displayMetrics).toInt()
        // The image is 0.28*height at 0.14*height left of centre and 0.01*height lower than the
        // frame, so a 0.01*height white border shows on every side.
        param_qr.leftMargin  = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width.toFloat() *  0.5f - height *  0.14f, resources.displayMetrics).toInt()
        param_qr.gravity     = Gravity.LEFT
        param_qr.width       = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() *  0.28f, resources.displayMetrics).toInt()
        param_qr.height      = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() *  0.28f, resources.displayMetrics).toInt()

        addContentView(qrcodeView, param_qr);

        // Gives the QR view rounded corners; the radius uses the outer dp width captured when the
        // layout was built.
        qrcodeView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view!!.width,
                    view!!.height,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width * 0.03f, resources.displayMetrics) // here you can set your required corners radius
                )
            }
        }
        // Without this flag the outline would only shape shadows, not clip the drawn bitmap.
        qrcodeView.clipToOutline = true

        this.myShare = TextView(context)
        this.myShare.setText("")
        this.myShare.setSingleLine()
        this.myShare.ellipsize = TextUtils.TruncateAt.MIDDLE
        this.myShare.setTextColor(Color.parseColor("#80020048"));
        this.myShare.setTextSize(height.toFloat() * 0.02f)
        this.myShare.setGravity(Gravity.CENTER)
        val layout_share = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout_share.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height.toFloat() * 0.78f, resources.displayMetrics).toInt()
        layout_share.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0.0f, resources.displayMetrics).toInt()
        layout_share.gravity = Gravity.LEFT
        layout_share.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, resources.displayMetrics).toInt()
        layout_share.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.08f, resources.displayMetrics).toInt()
        addContentView(myShare, layout_share);

        val copy = TextView(context)
        copy.setSingleLine()
        copy.ellipsize = TextUtils.TruncateAt.MIDDLE
        copy.setTextColor(Color.parseColor("#FFFFFF"));
        copy.setTextSize(width * 0.05f)
        copy.setGravity(Gravity.CENTER)
        val param_copy = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_copy.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.72f, resources.displayMetrics).toInt()
        param_copy.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.33f, resources.displayMetrics).toInt()
        param_copy.gravity = Gravity.LEFT
        param_copy.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.34f, resources.displayMetrics).toInt()
        param_copy.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.12f, resources.displayMetrics).toInt()
        val background_copy = GradientDrawable()
        var corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width * 0.06f, resources.displayMetrics).toInt().toFloat()
        background_copy.setCornerRadius(corner)
        background_copy.setColor(Color.parseColor("#FFFFFF"))
        copy.background = background_copy
        // Copies the stored share text and link as one plain-text clip, joined by a space: text
        // "T" and link "U" give "T U"; if both are empty the clip is a single space. It then shows
        // an alert whose confirm callback does nothing.
        copy.setOnClickListener {
            val url = getLocalKV(context, "api_share")
            val url_text = getLocalKV(context, "api_share_text")
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", "$url_text $url")
            clipboard.setPrimaryClip(clip)
            val msg = String.format("专属链接已复制，在微信和微博中与朋友一起分享")
            CommUrlApi.build_alert(
                this,
                "提示", msg,
                "确定") {
            }
        }
        // The copy button is added before the share label and icon, so those two draw over its
        // white pill.
        addContentView(copy, param_copy);

        val share = TextView(context)
        share.setText("分享")
        share.setSingleLine()
        share.ellipsize = TextUtils.TruncateAt.MIDDLE
        share.setTextColor(Color.parseColor("#020048"));
        share.setTextSize(width * 0.06f)
        share.setGravity(Gravity.CENTER)
        val param_share = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_share.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.72f, resources.displayMetrics).toInt()
        // Starts at 0.38 width, inside the copy button's span from 0.33 to 0.67, so the label
        // overlaps the button.
        param_share.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.38f, resources.displayMetrics).toInt()
        param_share.gravity = Gravity.LEFT
        param_share.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.32f, resources.displayMetrics).toInt()
        param_share.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.12f, resources.displayMetrics).toInt()
        addContentView(share, param_share);

        val share_icon = TextView(context)
        share_icon.setBackgroundResource(R.drawable.share_icon)
        val param_share_icon = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        param_share_icon.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height * 0.72f + width * 0.02f, resources.displayMetrics).toInt()
        param_share_icon.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.38f, resources.displayMetrics).toInt()
        param_share_icon.gravity = Gravity.LEFT
        param_share_icon.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.08f, resources.displayMetrics).toInt()
        param_share_icon.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width * 0.08f, resources.displayMetrics).toInt()
        addContentView(share_icon, param_share_icon);

        this.buyTips = TextView(context)
        val param_buyTips = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buyTips.setTextColor(Color.parseColor("#020048"));
        buyTips.setTextSize(height *  0.018f)
        buyTips.setSingleLine(false)
        buyTips.setGravity(Gravity.LEFT)
        buyTips.setLineSpacing(height *  0.01f, 1.0f)
        param_buyTips.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height *  0.85f, resources.displayMetrics).toInt()
        param_buyTips.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width *  0.05f, resources.displayMetrics).toInt()
        param_buyTips.gravity = Gravity.LEFT
        param_buyTips.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width *  0.9f, resources.displayMetrics).toInt()
        param_buyTips.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height *  0.12f, resources.displayMetrics).toInt()
        // Tapping the rules text opens FreeActivity over this page.
        buyTips.setOnClickListener {
            var intent = Intent(this, FreeActivity::class.java)
            startActivity(intent)
        }

        addContentView(buyTips, param_buyTips);
    }

    /**
     * Refreshes every data-bound view from stored values. Callers must run it after layout_init,
     * since it writes to the lateinit views. It rebuilds the QR bitmap only when the stored link
     * differs from share_url.
     */
    fun updateQR() {
        myCode.setText(CommUrlApi.getLocalKV(this, "code"))
        val context = this
        var url = getLocalKV(context, "api_share")
        // share_url starts as "", so an empty stored link never builds a QR; any new link builds
        // it once and is then cached.
        if (share_url != url) {
            val deviceWidth: Int = resources.displayMetrics.widthPixels
            val density = resources.displayMetrics.density
            var density_height = resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.density
            // The bitmap side is 0.24*height in dp, converted to px: 780 dp at density 3 gives
            // 187.2 dp, which is 561 px. That is smaller than the 0.28*height view, so the
            // ImageView's default fit-centre scaling enlarges it.
            val width: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.24f * density_height, resources.displayMetrics).toInt()
            val height: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.24f * density_height, resources.displayMetrics).toInt()
            // Path is built from the external storage root, a subfolder and the link text, and is
            // handed to createQRImage.
            var filePath = "${Environment.getExternalStorageDirectory()}${File.separator}honeybee${File.separator}${url}"

            var logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.avatar)

            var qr_image = QRCodeUtil.createQRImage(url, width, height, logoBitmap, filePath)

            // A null result from createQRImage clears the image.
            qrcodeView!!.setImageBitmap(qr_image)
        }

        // Recorded even when no bitmap was built, so the next call compares against this link.
        share_url = url

        var share_num: String = CommUrlApi.getLocalKV(context, "share_num")
        var share_mz: String = CommUrlApi.getLocalKV(context, "share_mz")
        myShare.setText("成功邀请${share_num}人,拥有${share_mz}罐蜂蜜")

        var tips = CommUrlApi.getLocalKV(context, "api_rule_text")
        // The flag-taking fromHtml form exists from API 24 on; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buyTips.setText(Html.fromHtml(tips, Html.FROM_HTML_MODE_COMPACT));
        } else {
            buyTips.setText(Html.fromHtml(tips));
        }
    }

    /**
     * Order matters: the views must exist before updateQR writes to them, and loading_layout runs
     * last so its overlay is stacked above everything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()
        layout_init()
        loading_layout()

        updateQR()

        showLoading()

        // Runs the fetch in the background with this activity as its only argument, which InfoTask
        // casts back to ShareActivity.
        InfoTask().execute(this)

        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * Background fetch of account or public info, chosen by whether a user token is stored. It
     * saves the response through CommUrlApi and then, on the main thread, hides the overlay and
     * redraws from the saved values.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        lateinit var context: Context
        lateinit var _this: ShareActivity
        lateinit var jsonObj: JSONObject
        override fun onPreExecute() {
        }

        /**
         * Returns "" when nothing was fetched; only a non-empty response is saved and marks
         * init_info as "2".
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // The cast throws if the task is run with any Context other than a ShareActivity.
            _this = context as ShareActivity
            var share = CommUrlApi.getLocalKV(context, "user_token")
            var response = ""
            // A stored token selects the user-info request; an empty one falls back to the general
            // info request.
            if (share!= "") {
                response = CommUrlApi.getUserInfo(context)
                if (response != "") {
                    CommUrlApi.updateUserInfo(context, response)
                    CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            } else {
                response = CommUrlApi.getInfo(context)
                if (response != "") {
                    CommUrlApi.updateInfo(context, response)
                    CommUrlApi.setLocalKV(context, "init_info", "2")

                }
            }
            return response
        }

        /**
         * Runs on the main thread, so it may touch views; it refreshes even when the fetch
         * returned "", showing the cached values.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result != "") {
                CommUrlApi.setLocalKV(context, "init_info", "2")
            }
            _this.updateQR()
        }

    }


    class QRCodeUtil {

        companion object {

            /**
             * Encodes content as a QR matrix of the given pixel size and paints it into an ARGB
             * bitmap, then overlays the logo. If encoding or bitmap creation throws, it returns
             * the logo bitmap itself instead of a QR.
             */
            fun createQRImage(content: String, widthPix: Int, heightPix: Int, logoBm: Bitmap, filePath: String): Bitmap? {
                try {

                    val hints: MutableMap<EncodeHintType, Any> = HashMap()
                    hints[EncodeHintType.CHARACTER_SET] = "utf-8"
                    // H is the highest QR error-correction level, which lets the code still scan
                    // with its centre covered by the logo.
                    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                    // Zero margin leaves no blank quiet zone around the modules; the white frame
                    // drawn around the view provides the border.
                    hints[EncodeHintType.MARGIN] = 0//设置二维码边框距

                    // Requesting the full pixel size makes the writer scale the modules, so each
                    // matrix cell maps to one pixel here.
                    val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints)

                    val pixels = IntArray(widthPix * heightPix)

                    for (y in 0 until heightPix) {
                        for (x in 0 until widthPix) {
                            if (bitMatrix.get(x, y)) {
                                // The literal exceeds Int range and is a Long, so toInt keeps the
                                // bit pattern: opaque black for set modules, opaque white
                                // otherwise.
                                pixels[y * widthPix + x] = 0xff000000.toInt()
                            } else {
                                pixels[y * widthPix + x] = 0xffffffff.toInt()
                            }
                        }
                    }
                    Log.e("TAG", widthPix.toString())
                    Log.e("TAG", heightPix.toString())

                    val bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
                    // Copies the row-major array whose stride equals widthPix, matching the y *
                    // widthPix + x indexing above.
                    bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)

                    return addLogo(bitmap, logoBm)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return logoBm
            }

            /**
             * Draws src into a new bitmap, then draws the logo centred on it at a quarter of src's
             * width; a logo of zero width or height returns src unchanged.
             */
            fun addLogo(src: Bitmap, logo: Bitmap): Bitmap {
                //获取图片的宽高
                val srcWidth = src.width
                val srcHeight = src.height
                val logoWidth = logo.width
                val logoHeight = logo.height

                if (logoWidth == 0 || logoHeight == 0) {
                    return src
                }

                //logo大小为二维码整体宽度的1/4
                val scaleFactor = srcWidth * 1.0f / 4 / logoWidth
                val bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                try {
                    val canvas = Canvas(bitmap)
                    canvas.drawBitmap(src, 0f, 0f, null)
                    // Scaling about the centre keeps the logo centred: it is placed by its
                    // unscaled size around the midpoint, and the scale then shrinks it toward that
                    // same point.
                    canvas.scale(scaleFactor, scaleFactor, srcWidth / 2f, srcHeight / 2f)
                    canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2f, (srcHeight - logoHeight) / 2f, null)
                    canvas.save()
                    canvas.restore()
                } catch (e: Exception) {
                    e.stackTrace
                }
                return bitmap
            }

        }

    }

}
