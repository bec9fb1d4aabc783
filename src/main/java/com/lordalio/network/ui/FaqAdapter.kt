/*
 * Builds each row of a FAQ list in code from a list of FaqItem. A row whose region is 1 is a
 * single-line question with an open or closed arrow chosen by state. Any other row shows answer
 * text rendered from HTML, with a height estimated from the text length. The caller supplies the
 * list with setList and edits it with the other mutators, and setList must come before the adapter
 * is asked for its count. Every size is a fraction of the screen width.
 */
package com.lordalio.network.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.R

class FaqAdapter(val context : Context) :BaseAdapter() {
    /**
     * lateinit: reading it before setList throws UninitializedPropertyAccessException, and the ?.
     * calls below do not avoid that.
     */
    private lateinit var mList:ArrayList<FaqItem>
    fun setList(list: ArrayList<FaqItem>){
        mList = list
    }

    fun addData(item: FaqItem){
        mList?.add(item)
    }

    fun addData(index:Int,item: FaqItem){
        mList?.add(index,item)
    }

    /**
     * 删除所有数据
     */
    fun deleteAll() {
        mList?.clear();
    }

    /**
     * 删除某行数据
     */
    fun delData(index:Int){
        mList?.removeAt(index)
    }

    var typeIndex:Int = 0
    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any {
        return mList.get(position)
    }

    /**
     * The position doubles as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh view tree is built on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {


        var item : FaqItem = getItem(position) as FaqItem
        var density =  context.resources.displayMetrics.density
        // Screen width in dp. applyDimension with COMPLEX_UNIT_DIP multiplies by density again, so
        // widthF*0.9 becomes 90% of the pixel width: 1080 px at density 3 gives widthF 360, and
        // q_text is 324 dp = 972 px wide.
        var widthF =  context.resources.displayMetrics.widthPixels/density
        var heightF =  context.resources.displayMetrics.heightPixels/density


        var viewTotal:FrameLayout = FrameLayout(context)
        var q_text = TextView(context)
        q_text.ellipsize = TextUtils.TruncateAt.END
        q_text.setTextColor(Color.parseColor("#F2AA36"))
        q_text.gravity = Gravity.CENTER_VERTICAL
        // textSize is in sp, so at widthF 360 the text is 16.2 sp.
        q_text.textSize = (0.045 * widthF).toFloat()
        var params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (widthF*0.05).toFloat(), context.resources.displayMetrics).toInt()
        params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (widthF*0.9).toFloat(), context.resources.displayMetrics).toInt()
        // Question height: 0.16*360 = 57.6 dp on a 360 dp screen.
        var q_body_height  = widthF*0.16
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                q_body_height.toFloat(), context.resources.displayMetrics).toInt()
        viewTotal.addView(q_text,params)
        val drawable = GradientDrawable()
        val radius = (widthF*0.03).toFloat()
        val radius_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            radius, context.resources.displayMetrics).toInt()
        drawable.setColor(Color.parseColor("#2D3344"))
        viewTotal.background = drawable

        var a_body = FrameLayout(context)
        var a_params:FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        a_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F, context.resources.displayMetrics).toInt()
        // The outer holder spans the full screen width with no left margin.
        a_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                widthF.toFloat(), context.resources.displayMetrics).toInt()
        // Question rows keep the question height; answers grow with the text length
        var a_body_height:Double = q_body_height
        var height_Multiplier:Int
        if(item.region == 1){
            height_Multiplier = 1
            q_text.setText(item.q)
            q_text.setSingleLine()
            a_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    q_body_height.toFloat(), context.resources.displayMetrics).toInt()
        }else{
            // One line step per 18 characters, rounded up: 40 characters give (39/18)+1 = 3; an
            // empty answer gives (-1/18)+1 = 1, since Kotlin integer division truncates toward
            // zero.
            height_Multiplier = ((item.a.length - 1)/18 + 1)
            q_text.setTextColor(Color.parseColor("#FCF1DE"))
            // FROM_HTML_MODE_COMPACT needs API 24; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                q_text.text = Html.fromHtml(item.a, Html.FROM_HTML_MODE_COMPACT)
            } else {
                q_text.text = Html.fromHtml(item.a)
            }
            // Example at widthF 360 with 3 steps: 0.08*360*3 + 0.04*360 = 86.4 + 14.4 = 100.8 dp,
            // used for both the text and the outer holder.
            a_body_height = (widthF*0.08 * height_Multiplier + widthF*0.04)
            params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    a_body_height.toFloat(), context.resources.displayMetrics).toInt()
            a_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    a_body_height.toFloat(), context.resources.displayMetrics).toInt()
        }

        var line = TextView(context)
        line.setBackgroundColor(Color.parseColor("#10000000"))
        var line_params:FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // A 1 dp separator whose top is 1 dp above the row height, so it lies along the row's
        // bottom edge.
        line_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (a_body_height-1).toFloat(), context.resources.displayMetrics).toInt()
        line_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                widthF.toFloat(), context.resources.displayMetrics).toInt()
        line_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1F, context.resources.displayMetrics).toInt()
        a_body.addView(line,line_params)


        if(item.region == 1){
            var imageView = ImageView(context)
            if(item.state == 1){
                imageView.setImageResource(R.drawable.arrow_open)
            }else{
                imageView.setImageResource(R.drawable.arrow_close)
            }
            // This a_params only places the arrow: a 0.04w square 0.06w down and 0.9w in, that is
            // 14.4 dp at 21.6 dp down and 324 dp in on a 360 dp screen.
            var a_params:FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
            a_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (widthF*0.06).toFloat(), context.resources.displayMetrics).toInt()
            a_params.leftMargin  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (widthF*0.9).toFloat(), context.resources.displayMetrics).toInt()
            a_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (widthF*0.04).toFloat(), context.resources.displayMetrics).toInt()
            a_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (widthF*0.04).toFloat(), context.resources.displayMetrics).toInt()
            viewTotal.addView(imageView,a_params)
        }
        // Uses the outer a_params, since the arrow's copy is scoped to the if block; inserting at
        // index 0 puts the content under the separator, which stays drawn on top.
        a_body.addView(viewTotal,0,a_params)
        return a_body
    }

}
