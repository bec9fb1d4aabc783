package com.lordalio.network.ui

//续费商品结构
class FreeItem{
    /**
     * Plain data holder. The text defaults are shown until a server value replaces them.
     */
    var id:Int=0
    var name:String=""  //名称
    var level:Int=0 //显示的等级
    var old_price:Int=0 //原价
    var sale_price:Int=0    //优惠价
    var apiurl:String="" //购买的url地址
    var enable:Int=0    //是否可用
    var insale:Int=0    //是否有优惠
    var insale_left:Int=0   //优惠剩余时间
    var typeindex:Int=0 //类型序号
    /**
     * Default 360000 ms, which is 6 minutes.
     */
    var sale_time:Int=360000    //促销时长，毫秒
    var insale_desc:String="限时促销 02小时35分45秒 40毫秒"    //促销说明
    var mid_desc:String=""  //商品中间解释区域的内容
    var right_desc:String=""    //商品右侧操作栏内容
    var isprom:Int=0    //促销标记
    var enable_desc:String=""   //不可用描述
}
