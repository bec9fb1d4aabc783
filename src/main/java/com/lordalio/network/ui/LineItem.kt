package com.lordalio.network.ui

//线路结构
class LineItem{
    var id:Int=0
    /**
     * -1 means no category, and LineAdapter then shows the default avatar.
     */
    var cid:Int=-1
    var name:String=""
    /**
     * childs is lateinit, so it must be assigned before it is read.
     */
    lateinit var childs:ArrayList<LineItem>//子类
    var cname:String=""//分类名称
    var state:Int=0//状态
    var region:Int=-1 //地域id
    var open:Int=0  //记录是否展开
    var enable:Int=0 //是否可用
    var enable_desc:String="" //不可用的原因
}
