/*
 * Holds one purchasable entry as mutable fields with defaults; VipAdapter reads name, sale_price,
 * old_price and mid_desc to draw a row, and prices are whole Int values.
 */
package com.lordalio.network.ui

class VipItem {
    var name: String = ""
    var apiurl: String = ""
    var id: Int =0
    var sale_time: Int = 360000
    var insale: Int = 0
    var insale_left: Int = 0
    var insale_desc: String = "限时促销 02小时35分45秒 40毫秒"
    var level: Int =0
    var mid_desc: String=""
    var right_desc: String=""
    var enable_desc: String=""
    var typeindex: Int =0
    var enable :Int =0
    var sale_price : Int =0
    var old_price : Int =0
    var sku: String=""
    var isprom: Int =0
    var symbol : String =""
}
