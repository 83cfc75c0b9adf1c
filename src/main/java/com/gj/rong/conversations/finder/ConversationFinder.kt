/*
 * Locates listed rows by target id and counts how many rows are newer than a given one.
 */
package com.gj.rong.conversations.finder

import com.gj.rong.bean.RongModel
import io.rong.imlib.model.Conversation

/** Finds rows by target id; -1 for one the checker doesn't know. */
class ConversationFinder(private val checker: ConversationExistChecker) {

    fun indexOf(items: List<Any>, rongModel: RongModel) = indexOf(items, rongModel.targetId)

    fun indexOfConversation(items: List<Any>, conversation: Conversation) = indexOf(items, conversation.targetId)

    private fun indexOf(items: List<Any>, targetId: String): Int {
        // A target the checker doesn't know returns -1 without scanning items.
        if (checker.get(targetId) == null) return -1
        // Returns the first row with this target, or -1 if the checker knows the id but the row is
        // no longer in items.
        return items.indexOfFirst { it is RongModel && it.targetId == targetId }
    }

    /** How many other pinned rows are newer. */
    fun topOffset(rongModel: RongModel, rows: List<RongModel>) = rows.count { it !== rongModel && it.sentTime > rongModel.sentTime }

    /** How many other normal rows are newer. */
    fun normalOffset(rongModel: RongModel, rows: List<RongModel>) = topOffset(rongModel, rows)
}
