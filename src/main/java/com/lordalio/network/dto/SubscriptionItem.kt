/*
 * Holds a subscription's remarks, url and enabled flag and converts them to and from a JSON object
 * string. fromJson reads missing strings as empty and a missing enabled as true.
 */
package com.lordalio.network.dto

import org.json.JSONObject

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true
) {
    fun toJson(): String = JSONObject().put("remarks", remarks).put("url", url).put("enabled", enabled).toString()

    companion object {
        fun fromJson(json: String): SubscriptionItem {
            val obj = JSONObject(json)
            return SubscriptionItem(obj.optString("remarks"), obj.optString("url"), obj.optBoolean("enabled", true))
        }
    }
}
