package com.lordalio.network.util

import com.lordalio.network.dto.SubscriptionItem
import com.tencent.mmkv.MMKV

/** The subscriptions, kept in MMKV as JSON under their ids. */
object MmkvManager {
    const val ID_SUB = "SUB"

    /**
     * Multi-process mode lets every process of the app share this store.
     */
    private fun subStorage(): MMKV = MMKV.mmkvWithID(ID_SUB, MMKV.MULTI_PROCESS_MODE)

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> {
        val storage = subStorage()
        // Ids made from currentTimeMillis sort in creation order as long as they have the same
        // number of digits.
        return storage.allKeys().sorted().map { it to SubscriptionItem.fromJson(storage.decodeString(it)) }
    }

    fun decodeSubscription(subId: String): SubscriptionItem? {
        return subStorage().decodeString(subId)?.let { SubscriptionItem.fromJson(it) }
    }

    /** Saves the item under subId, or under a new id when subId is empty; returns the id. */
    fun encodeSubscription(subId: String, item: SubscriptionItem): String {
        // Two new saves within the same millisecond get the same key, and the second replaces the
        // first.
        val key = subId.ifEmpty { System.currentTimeMillis().toString() }
        subStorage().encode(key, item.toJson())
        return key
    }

    fun removeSubscription(subId: String) {
        subStorage().removeValueForKey(subId)
    }
}
