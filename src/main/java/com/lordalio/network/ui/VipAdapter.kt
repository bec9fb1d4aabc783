/*
 * Builds the rows of a list of VipItem entries in code, without inflating a layout resource.
 * getView reads one item and sizes every margin, width and height as a fraction of the screen
 * width. It then nests a FrameLayout block holding four TextViews inside a full-width row
 * FrameLayout, plus thin bars drawn by background color. Screen sizes are first turned into dp by
 * dividing pixels by density, then turned back into pixels through TypedValue.applyDimension, so
 * each fraction ends up as that share of the screen's pixel width. The finished row carries a
 * ViewHolder in its tag.
 */
package com.lordalio.network.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Items come from the list passed to ArrayAdapter, so getItem and the item count follow that list;
 * the resource id goes to the superclass, but getView builds its views without it.
 */
class VipAdapter(
    context: Context,
    resource: Int,
    list: ArrayList<VipItem>
) :
    ArrayAdapter<VipItem>(context, resource, list) {
    /**
     * Stored as the row's tag so code holding a row view can reach its inner block through
     * mBlockView.
     */
    class ViewHolder {
        lateinit var mTextView: TextView
        lateinit var mBlockView: FrameLayout
    }

    lateinit var mList: ArrayList<VipItem>
    var defaultIndex :Int=0
    /**
     * The position is the id, so an id stays tied to an item only while the list order doesn't
     * change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    @SuppressLint("ResourceAsColor")
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View { // 自定义视图
        // getItem returns a nullable VipItem, and this cast throws if the list holds null at this
        // position.
        val item=this.getItem(position) as VipItem
        // Width in dp: a 1080 px wide screen at density 3 gives 360, and every fraction below is
        // taken of this value.
        val screenWidth=context.resources.displayMetrics.widthPixels/context.resources.displayMetrics.density
        // Used only for the name's text size; every other size follows the width.
        val screenHeight=context.resources.displayMetrics.heightPixels/context.resources.displayMetrics.density
        val layout = FrameLayout(context)
        // Row params; width and height are filled in further down before layout.setLayoutParams
        // applies them.
        val f_tmp1  =   FrameLayout.LayoutParams(
            FrameLayout.LayoutParams . WRAP_CONTENT ,
            FrameLayout.LayoutParams . WRAP_CONTENT  )

        val f1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        f1.gravity= Gravity.LEFT
        // applyDimension multiplies the dp value by density again, so 0.1*360 = 36 dp becomes 108
        // px, a tenth of the 1080 px width; every size below follows this pattern.
        f1.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        f1.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.02*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        // The block is 80% of the screen wide and 24% of it tall, inset 10% from the left and 2%
        // from the top of a row that is 28% tall, which leaves 2% below it.
        f1.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.8*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        f1.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.24*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()

        val frameLayoutBackground = GradientDrawable()


        val layout1 = FrameLayout(context)
        val tv1 = TextView(context)
        tv1.text = item.name
        tv1.gravity = Gravity.CENTER_VERTICAL
        // setTextSize with a single float is in sp, so the name scales with screen height: a 640
        // dp tall screen gives 19.2 sp.
        tv1.setTextSize((screenHeight*0.03).toFloat())
        tv1.setTextColor(Color.parseColor("#020048"))

        val f2 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        f2.gravity= Gravity.LEFT
        // Margins inside layout1 count from the block's left edge, which already sits 10% in, so
        // the name starts at 20% of the screen.
        f2.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()

        // The 2 is subtracted after conversion, so it is pixels, not dp.
        f2.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.3*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f2.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout1.addView(tv1, f2)

        val tv = TextView(context)
        // Prefixes the currency sign to the Int price with no decimal formatting.
        tv.text = "\u00a5" + item.sale_price
        tv.gravity = Gravity.CENTER

        // At 360 dp wide this is 25.2 sp and bold, the largest text in the row.
        tv.setTextSize((screenWidth*0.07).toFloat())
        tv.setTextColor(Color.parseColor("#020048"))
        tv.typeface= Typeface.defaultFromStyle(Typeface.BOLD)
        val f = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        f.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0.toFloat()).toFloat(), context.resources.displayMetrics
        ).toInt()
        // Price and old price share this 55% left margin and a 20% width, so their column ends at
        // 75%, inside the block's 80% width.
        f.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.55).toFloat(), context.resources.displayMetrics
        ).toInt()
        f.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout1.addView(tv, f)


        val tv3 = TextView(context)
        tv3.text = "原价\u00a5" + item.old_price
        tv3.gravity = Gravity.CENTER

        tv3.setTextSize((screenWidth*0.03).toFloat())
        tv3.setTextColor(Color.parseColor("#020048"))
        val f5 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Same column as the price, shifted down by 6% of the screen width so it lands below the
        // centered price.
        f5.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.06).toFloat(), context.resources.displayMetrics
        ).toInt()

        f5.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.55).toFloat(), context.resources.displayMetrics
        ).toInt()
        f5.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f5.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.2*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        // The strike-through is added to the paint flags, so anti-aliasing stays.
        tv3.paint.setFlags(tv3.paint.flags or Paint. STRIKE_THRU_TEXT_FLAG ) ;
        layout1.addView(tv3, f5)

        val tv2 = TextView(context)
        tv2.text = item.mid_desc
        tv2.gravity = Gravity.CENTER_VERTICAL

        tv2.setTextSize((screenWidth*0.03).toFloat())
        tv2.setTextColor(Color.parseColor("#020048"))
        val f3 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The description sits under the name: a 12% top plus an 8% height ends at 20%, inside the
        // 24% tall block.
        f3.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.1*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()

        f3.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.12).toFloat(), context.resources.displayMetrics
        ).toInt()
        f3.gravity= Gravity.LEFT

        f3.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.35*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f3.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.08*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout1.addView(tv2, f3)

        f_tmp1.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        f_tmp1.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth*0.28).toFloat(), context.resources.displayMetrics
        ).toInt()
        // The row spans the full width and 28% of it in height, for example 100.8 dp on a 360 dp
        // screen.
        layout.setLayoutParams(f_tmp1)

        // Adding layout1 with f1 applies the block's inset within the row.
        layout.addView(layout1, f1)
        // tv4 has no text; it serves as a 1 dp tall bar, colored by its background, across the
        // row's top edge.
        val tv4 = TextView(context)
        tv4.gravity = Gravity.CENTER_VERTICAL

        tv4.setTextSize((screenWidth*0.03).toFloat())
        tv4.setBackgroundColor(Color.parseColor("#020048"))
        val f4 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        f4.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        f4.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        f4.gravity= Gravity.LEFT
        f4.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f4.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (1.toFloat()).toFloat(), context.resources.displayMetrics
        ).toInt()
        // Only the first row gets this top bar, so it appears once above the list, while every row
        // draws its own bottom bar.
        if(position==0)
        layout.addView(tv4, f4)




        val tv5 = TextView(context)
        tv5.gravity = Gravity.CENTER_VERTICAL

        tv5.setTextSize((screenWidth*0.03).toFloat())
        tv5.setBackgroundColor(Color.parseColor("#020048"))
        val f5b = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        f5b.leftMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.0*screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()
        // A top margin 1 dp short of the row height puts this bar on the row's last dp: at 360 dp
        // and density 3, 99.8 dp truncates to 299 px in a 302 px row, so the 3 px bar covers 299
        // to 302.
        f5b.topMargin= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            ((screenWidth*0.28-1).toFloat()).toFloat(), context.resources.displayMetrics
        ).toInt()
        f5b.gravity= Gravity.LEFT
        f5b.width= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth).toFloat(), context.resources.displayMetrics
        ).toInt()-2
        f5b.height= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (1.toFloat()).toFloat(), context.resources.displayMetrics
        ).toInt()
        layout.addView(tv5, f5b)

        // A new holder is made on each call, and only mBlockView is set, pointing at the inner
        // block.
        val viewHolder =
            ViewHolder()
        viewHolder.mBlockView = layout1
        // 设定该视图的Tag
        layout.tag = viewHolder
        // 返回当前的条目视图
        return layout
    }
}
