/*
 * Indexes the listed rows by target id so the other classes can test membership without scanning
 * the list.
 */
package com.gj.rong.conversations.finder

import com.gj.rong.bean.RongModel

/** The listed rows by target id. */
class ConversationExistChecker {

    /**
     * Keys may be null because remove accepts a null id.
     */
    private val rows = HashMap<String?, RongModel>()

    fun put(targetId: String, rongModel: RongModel) {
        // A later row with the same id replaces the earlier one.
        rows[targetId] = rongModel
    }

    fun remove(targetId: String?) = rows.remove(targetId)

    fun get(targetId: String) = rows[targetId]

    fun clear() = rows.clear()
}
