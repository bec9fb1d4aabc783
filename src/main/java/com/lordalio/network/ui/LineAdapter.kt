/*
 * Feeds an AdapterView with LineItem rows from a list that setList must supply before any other
 * call, since mList is lateinit. The add, delete and clear methods change that same list in place,
 * so the caller's list and the adapter share one object. getView builds each row in code: a logo,
 * a single-line name and a check mark, each placed by fractions of the screen width in dp. The
 * check mark is chosen by comparing the stored area_id with the row's id.
 */
package com.lordalio.network.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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

class LineAdapter(val context: Context) : BaseAdapter() {
    // 数据源
    private lateinit var mList:ArrayList<LineItem>

    var typeIndex=0 //记录类型

    /**
     * Keeps the reference rather than a copy, so later edits made through either side are seen by
     * both.
     */
    fun setList(list: ArrayList<LineItem>)
    {
        mList=list
    }

    fun addData(item: LineItem) {
        mList.add(item)
    }
    fun addData(index:Int, item: LineItem) {
        mList.add(index,item)
    }
    fun deleteAll() {
        mList.clear()
    }

    /**
     * Removes every row whose region equals cid, not whose cid or id does; removing through the
     * iterator avoids the ConcurrentModificationException that removing inside a for loop would
     * raise.
     */
    fun delData(cid:Int)
    {
        val it=mList.iterator()
        while(it.hasNext()){
            val o=it.next()
            if (o.region==cid){
                it.remove()
            }
        }
    }

    // 获取集合中的数据数量
    override fun getCount(): Int {
        return mList.size
    }

    // 获取集合中的每一条数据
    override fun getItem(position: Int): Any {
        return mList[position]
    }

    // 获取数据的索引
    override fun getItemId(position: Int): Long {
        // The id is just the position, so it shifts when rows before it are added or removed.
        return position.toLong()
    }

    // 获取每条数据对应的视图对象
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item=getItem(position) as LineItem

        // Screen width in dp; e.g. 1080 px at density 3 gives 360, so each 0.07*deswidth below is
        // 25.2 dp, which applyDimension turns back into 75.6 px and toInt cuts to 75.
        val deswidth=context.resources.displayMetrics.widthPixels/context.resources.displayMetrics.density
        val dpi=context.resources.displayMetrics.heightPixels
        val density=context.resources.displayMetrics.density

        val retLinear=FrameLayout(context)
        val tvlogo=TextView(context)
        val logotxtLayoutParams=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)//宽高

        val tvname=TextView(context)
        tvname.text=item.name
        tvname.setSingleLine()
        tvname.ellipsize=TextUtils.TruncateAt.END
        tvname.setTextColor(Color.parseColor("#020048"))
        tvname.gravity = Gravity.CENTER_VERTICAL
        val nametxtLayoutParams=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)//宽高

        if(item.cid>0){
            val cname="c"+item.cid
            // getIdentifier returns 0 when no drawable is named c plus cid, e.g. c12 for cid 12,
            // so such rows, like rows with cid 0 or less, fall back to the avatar.
            if(context.resources.getIdentifier(cname,"drawable",context.packageName)>0) {
                tvlogo.setBackgroundResource(context.resources.getIdentifier(cname, "drawable", context.packageName))
            }else{
                tvlogo.setBackgroundResource(R.drawable.avatar)
            }
        }else{
            tvlogo.setBackgroundResource(R.drawable.avatar)
        }

        logotxtLayoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.045*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        logotxtLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        logotxtLayoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        logotxtLayoutParams.height= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07*deswidth).toFloat(), context.resources.displayMetrics).toInt()

        val shape=GradientDrawable()
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.01*deswidth).toFloat(), context.resources.displayMetrics).toInt().toFloat())
        nametxtLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.18*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        nametxtLayoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        nametxtLayoutParams.height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16*deswidth).toFloat(), context.resources.displayMetrics).toInt()

        // setTextSize with one argument uses sp, so on a 360 dp wide screen the name is 14.4 sp.
        tvname.setTextSize((0.04*deswidth).toFloat())

        retLinear.addView(tvlogo,logotxtLayoutParams)
        retLinear.addView(tvname,nametxtLayoutParams)

        val okimg=ImageView(context)
        //根据当前的框架来指定对应的线路选择项目
        var areakey=CommUrlApi.getLocalKV(context,"area_id")
        // A missing, empty or negative stored area_id counts as 0, so the row whose id is 0 is
        // then marked as chosen.
        if(areakey==null || areakey=="" || areakey.toInt()<0)
        {
            areakey="0"
        }
        if(areakey.toInt()==item.id) {
            okimg.setImageResource(R.drawable.yes)
        }else{
            okimg.setImageResource(R.drawable.yes_black)
        }
        val okimgLayoutParams=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)//宽高
        okimgLayoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        // The check mark sits at 75% of the width, past the name, which starts at 18% and spans
        // 50%.
        okimgLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.75*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        okimgLayoutParams.width=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        okimgLayoutParams.height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        retLinear.addView(okimg,okimgLayoutParams)

        // The row is wrapped in a second FrameLayout because FrameLayout.LayoutParams margins are
        // only applied by a FrameLayout parent; the outer view gives it a 5% left inset, 90% width
        // and a height of 16% of the width.
        val retView=FrameLayout(context)

        val viewLayoutParams=FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)//宽高
        viewLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        viewLayoutParams.width=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        viewLayoutParams.height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.16*deswidth).toFloat(), context.resources.displayMetrics).toInt()
        retView.addView(retLinear,viewLayoutParams)
        return retView
    }
}
