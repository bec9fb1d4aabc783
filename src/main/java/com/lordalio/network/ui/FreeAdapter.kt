/*
 * Builds each row of a list of FreeItem offers in code, as an ArrayAdapter over the list given to
 * the constructor. Each row is a full-width frame holding a card with the item's name, mid_desc,
 * sale_price, a fixed label and a check icon. A 1 dp divider runs along the bottom of every row,
 * and the first row gets a second one at its top. defaultIndex picks the row that shows the
 * selected check icon, and a ViewHolder stored as each row's tag exposes the card and the icon.
 * All sizes are fractions of the screen width.
 */
package com.lordalio.network.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lordalio.network.R

class FreeAdapter( context: Context, resource: Int, list :ArrayList<FreeItem>):ArrayAdapter<FreeItem>
(context,resource,list){
    lateinit var mList:ArrayList<FreeItem>
    /**
     * Position whose row shows R.drawable.yes; every other row gets yes_black. A change shows only
     * on rows built afterwards, such as after the list is redrawn.
     */
    var defaultIndex:Int = 0

    /**
     * Attached to each row as its tag, so code holding a row can reach the card frame and the
     * check icon without searching children.
     */
    class ViewHolder{
        lateinit var mBlockView:FrameLayout
        lateinit var mCheckView:ImageView

    }

    /**
     * Builds a new row tree on every call; the holder is only written, as the row's tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var viewTotal:FrameLayout
        var holder:ViewHolder? = null
        // getItem comes from ArrayAdapter, so position must lie inside the list given to the
        // constructor.
        var data : FreeItem = getItem(position) as FreeItem
        var density =  context.resources.displayMetrics.density
        // widthF is the screen width in dp. applyDimension with COMPLEX_UNIT_DIP multiplies by
        // density again, so each fraction of widthF becomes the same fraction of the screen's
        // pixel width.
        var widthF =  context.resources.displayMetrics.widthPixels/density
        var heightF =  context.resources.displayMetrics.heightPixels/density

        viewTotal = FrameLayout(context)
        var params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        var body_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        body_params.gravity = Gravity.LEFT
        // The card starts 10% of the width in from the left and 1.5% down: 36 dp and 5.4 dp on a
        // 360 dp screen.
        body_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.1).toFloat(), context.resources.displayMetrics).toInt()
        body_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.015).toFloat(), context.resources.displayMetrics).toInt()
        body_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.8).toFloat(), context.resources.displayMetrics).toInt()
        // The heightF-based height is replaced further down, where the card height is set from the
        // width.
        body_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (heightF*0.12).toFloat(), context.resources.displayMetrics).toInt()
        var bodyView:FrameLayout = FrameLayout(context)
        val drawable = GradientDrawable()

        var name_view:TextView = TextView(context)
        name_view.setText(data.name)
        name_view.gravity = Gravity.LEFT
        // textSize is in sp: at widthF 360 the name is 18 sp, the price 25.2 sp and the
        // description 10.8 sp.
        name_view.textSize = (widthF*0.05).toFloat()
        name_view.setTextColor(Color.parseColor("#020048"))
        name_view.paint.setFakeBoldText(true)
        var name_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The name sits 0.06w down and 0.05w in inside the card, 21.6 dp and 18 dp at widthF 360.
        name_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.06).toFloat(), context.resources.displayMetrics).toInt()
        name_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.05).toFloat(), context.resources.displayMetrics).toInt()
        name_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.8).toFloat(), context.resources.displayMetrics).toInt() - 2
        name_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.07).toFloat(), context.resources.displayMetrics).toInt()
        bodyView.addView(name_view,name_params)

        var mid_view:TextView = TextView(context)
        mid_view.setText(data.mid_desc)
        mid_view.gravity = Gravity.CENTER_VERTICAL
        mid_view.textSize = (widthF*0.03).toFloat()
        mid_view.setTextColor(Color.parseColor("#020048"))
        var mid_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        mid_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.05).toFloat(), context.resources.displayMetrics).toInt()
        // The description starts 0.11w down inside the card, 39.6 dp at widthF 360, and spans half
        // the screen width.
        mid_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.11).toFloat(), context.resources.displayMetrics).toInt()
        mid_params.gravity = Gravity.LEFT
        mid_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.5).toFloat(), context.resources.displayMetrics).toInt() - 2
        mid_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.08).toFloat(), context.resources.displayMetrics).toInt()
        bodyView.addView(mid_view,mid_params)

        var price_view:TextView = TextView(context)
        // sale_price is shown through toString, with no currency or number formatting.
        price_view.setText(data.sale_price.toString())
        price_view.gravity = Gravity.CENTER
        price_view.textSize = (widthF*0.07).toFloat()
        price_view.setTextColor(Color.parseColor("#EA2929"))
        price_view.paint.setFakeBoldText(true)
        var price_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        price_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.06).toFloat(), context.resources.displayMetrics).toInt()
        // Price, label and check share one band: price at 0.42w (151.2 dp), label at 0.5w (180 dp)
        // and icon at 0.7w (252 dp), all measured inside the card.
        price_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.42).toFloat(), context.resources.displayMetrics).toInt()
        price_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.1).toFloat(), context.resources.displayMetrics).toInt() - 2
        price_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.08).toFloat(), context.resources.displayMetrics).toInt()
        bodyView.addView(price_view,price_params)

        var more_view:TextView = TextView(context)
        // The label text is a fixed literal, not read from the item.
        more_view.setText("罐蜂蜜")
        more_view.gravity = Gravity.CENTER
        more_view.textSize = (widthF*0.04).toFloat()
        more_view.setTextColor(Color.parseColor("#80020048"))
        var more_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        more_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.07).toFloat(), context.resources.displayMetrics).toInt()
        more_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.5).toFloat(), context.resources.displayMetrics).toInt()
        more_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.15).toFloat(), context.resources.displayMetrics).toInt() - 2
        more_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.08).toFloat(), context.resources.displayMetrics).toInt()
        bodyView.addView(more_view,more_params)

        var check_view:ImageView = ImageView(context)
        check_view.setImageResource(R.drawable.yes)
        var check_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The check icon is a 0.06w square placed 0.08w down, 21.6 dp and 28.8 dp at widthF 360.
        check_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.08).toFloat(), context.resources.displayMetrics).toInt()
        check_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.7).toFloat(), context.resources.displayMetrics).toInt()
        check_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.06).toFloat(), context.resources.displayMetrics).toInt() - 2
        check_params.height  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.06).toFloat(), context.resources.displayMetrics).toInt()
        bodyView.addView(check_view,check_params)


        // Row height is a quarter of the screen width, 90 dp at widthF 360.
        var total_height = 0.25*widthF
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF).toFloat(), context.resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (total_height).toFloat(), context.resources.displayMetrics).toInt()

        // These replace the card size set above, so the card is 0.8w by 0.22w (288 by 79.2 dp at
        // 360) and ends at 5.4 + 79.2 = 84.6 dp, inside the 90 dp row.
        body_params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.8).toFloat(), context.resources.displayMetrics).toInt()
        body_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.22).toFloat(), context.resources.displayMetrics).toInt()
        viewTotal.setLayoutParams(params)

        drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF*0.025).toFloat(), context.resources.displayMetrics).toInt().toFloat()

        // Replaces the yes image set at creation on every row except defaultIndex.
        if(position == defaultIndex)
            check_view.setImageResource(R.drawable.yes)
        else
            check_view.setImageResource(R.drawable.yes_black)
        viewTotal.addView(bodyView,body_params)

        // A new holder per row, so each row's tag points at that row's own views.
        holder = ViewHolder()
        holder.mBlockView = bodyView
        holder.mCheckView = check_view
        viewTotal.tag = holder;
        // Only the first row draws a top divider; the others sit under the bottom divider of the
        // row above, so adjacent rows share one line.
        if(position == 0){
            var line_view_first:TextView = TextView(context)
            line_view_first.gravity = Gravity.CENTER_VERTICAL
            line_view_first.textSize = (widthF*0.03).toFloat()
            line_view_first.setBackgroundColor(Color.parseColor("#020048"))
            var line_params_first: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
            line_params_first.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F, context.resources.displayMetrics).toInt()
            line_params_first.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F, context.resources.displayMetrics).toInt()
            line_params_first.gravity = Gravity.LEFT
            line_params_first.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (widthF).toFloat(), context.resources.displayMetrics).toInt() - 2
            line_params_first.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1F, context.resources.displayMetrics).toInt()
            viewTotal.addView(line_view_first,line_params_first)
        }
        var line_view:TextView = TextView(context)
        line_view.gravity = Gravity.CENTER_VERTICAL
        line_view.textSize = (widthF*0.03).toFloat()
        line_view.setBackgroundColor(Color.parseColor("#020048"))
        var line_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        line_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            0.0F, context.resources.displayMetrics).toInt()
        // The bottom divider starts 1 dp above the row height, 89 dp at widthF 360, so it fills
        // the row's last dp.
        line_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (total_height - 1).toFloat(), context.resources.displayMetrics).toInt()
        line_params.gravity = Gravity.LEFT
        line_params.width  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            (widthF).toFloat(), context.resources.displayMetrics).toInt() - 2
        line_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1F, context.resources.displayMetrics).toInt()
        viewTotal.addView(line_view,line_params)

        return viewTotal
    }

    /**
     * Ids are positions, so they shift when items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
