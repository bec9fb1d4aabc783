package com.lordalio.network.ui

//订单结构
class TicketItem {
    var id: String = ""
    var ordno: String = ""      //订单号
    var time: String = ""       //下单时间
    /**
     * Not shown by TicketAdapter. Rows show statustxt instead.
     */
    var status: String = ""     //状态
    var statustxt: String = ""  //状态说明
    var rela_money: String = "" //金额
    var despt: String = ""      //描述
}
