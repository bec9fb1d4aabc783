/*
 * Adapts a list of TicketItem orders to list rows, and getView builds each row anew from three
 * single-line texts stacked by top margin. setList supplies the list, and addData and deleteAll
 * then edit it in place. None of these calls notifies the view, so callers must do it.
 */
package com.lordalio.network.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Rows built in code on the orders screen's dark colours: order number and time on the first
 * line, amount and state on the second, the description below.
 */
class TicketAdapter(val context: Context) : BaseAdapter() {
    /**
     * Must be set through setList before the adapter is used. The caller's list is kept rather
     * than copied, so addData and deleteAll change it too.
     */
    private lateinit var mList: ArrayList<TicketItem>

    fun setList(list: ArrayList<TicketItem>) {
        mList = list
    }

    fun addData(item: TicketItem) {
        mList.add(item)
    }

    fun deleteAll() {
        mList.clear()
    }

    override fun getCount(): Int {
        return mList.size
    }

    override fun getItem(position: Int): Any {
        return mList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is ignored, so every call builds a new row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position) as TicketItem
        val width = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val row = FrameLayout(context)
        row.setBackgroundColor(Color.parseColor("#2D3344"))
        val lines = arrayOf(
            "订单号: " + item.ordno + "    " + item.time,
            "金额: " + item.rela_money + "    " + item.statustxt,
            item.despt)
        for (i in lines.indices) {
            val text = TextView(context)
            text.text = lines[i]
            text.setSingleLine()
            text.gravity = Gravity.CENTER_VERTICAL
            text.textSize = (0.035 * width).toFloat()
            // Only the second line, amount and state, is orange.
            text.setTextColor(Color.parseColor(if (i == 1) "#F3A925" else "#FFFFFF"))
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05 * width).toFloat(), context.resources.displayMetrics).toInt()
            // Lines sit 8% of the width apart below a 2% margin; at width 360 dp they start 7.2,
            // 36 and 64.8 dp down.
            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02 * width + i * 0.08 * width).toFloat(), context.resources.displayMetrics).toInt()
            row.addView(text, params)
        }
        // Each row is at least 28% of the width tall, which is 100.8 dp at width 360.
        row.minimumHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.28 * width).toFloat(), context.resources.displayMetrics).toInt()
        return row
    }
}
