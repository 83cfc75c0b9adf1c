/*
 * Represents one conversation row, pairing an optional TIM conversation with an optional Rong
 * conversation, plus its profile, unread count, latest message, time and pin state. Its target id
 * comes from whichever conversation is present.
 */
package com.gj.rong.bean

import com.gj.basemodule.db.model.IMUserInfo
import com.gj.rong.conversations.ConversationIds
import com.tencent.imsdk.v2.V2TIMConversation
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.MessageContent

/** A row of the conversation list: its TIM conversation, its Rong conversation, or both. */
class RongModel(
    timConversation: V2TIMConversation?,
    var userInfo: IMUserInfo?,
    var conversation: Conversation? = null
) {
    /**
     * Written by the timConversation setter, by handleMessage and by reSyncStatus; whichever runs
     * last wins.
     */
    var unreadCount = 0
    var latestMessage: MessageContent? = null
    var sentTime = 0L
    var isTop = false

    /** Setting it takes its unread count. */
    var timConversation: V2TIMConversation? = null
        set(value) {
            field = value
            // A null TIM conversation leaves the count as it was.
            value?.let { unreadCount = it.unreadCount }
        }

    /** The TIM conversation's target, else the Rong one's. */
    val targetId: String
        get() = timConversation?.let { ConversationIds.getTargetId(it) } ?: conversation?.targetId ?: ""

    init {
        // Passes the constructor argument through the setter, so a TIM row also gets its unread
        // count at construction.
        this.timConversation = timConversation
    }
}
