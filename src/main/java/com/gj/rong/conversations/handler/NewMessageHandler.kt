package com.gj.rong.conversations.handler

import com.gj.basemodule.db.model.IMUserInfo
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.RongModelPos
import com.gj.rong.conversations.finder.ConversationFinder
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

/**
 * Turns an incoming Rong message into the row for its conversation. handleMessage looks the row up
 * through ConversationFinder, or makes a new one, then copies in Rong's stored conversation state
 * and marks the target unread through ConversationHandler. The caller gets the row's position back
 * and decides whether to update or insert it.
 */
class NewMessageHandler(private val handler: ConversationHandler, private val finder: ConversationFinder) {

    /** True for what is not a Rong Message: nothing else is done with it. */
    fun handle(message: Any) = message !is Message

    /**
     * The row of the message's conversation, taken from the stored Rong conversation, at its position; a new row at
     * -1 when none is listed. Its unread is marked unless isRead.
     */
    fun handleMessage(items: List<Any>, message: Message, isRead: Boolean): RongModelPos {
        // The lookup is synchronous. When Rong has no stored conversation, a bare one with only
        // type and target is used, so its latest message is null and its time is 0.
        val conversation = RongIMClient.getInstance().getConversation(message.conversationType, message.targetId)
            ?: Conversation(message.conversationType, message.targetId)
        val index = finder.indexOfConversation(items, conversation)
        // index is -1 when the target isn't listed, and a new row is built in that case.
        val rongModel = if (index >= 0) {
            items[index] as RongModel
        } else {
            // The placeholder profile uses the target id as both uid and nickname, and needRefresh
            // marks it for loading.
            RongModel(null, IMUserInfo(message.targetId, message.targetId, needRefresh = true))
        }
        rongModel.conversation = conversation
        rongModel.latestMessage = conversation.latestMessage
        rongModel.sentTime = conversation.sentTime
        rongModel.isTop = conversation.isTop
        // The listed row's counts and pin state are overwritten with Rong's stored values.
        rongModel.unreadCount = conversation.unreadMessageCount
        if (!isRead) handler.markUnread(conversation.targetId)
        // A new row comes back at -1, so the caller must choose its insert position; the flag is
        // false when the conversation has no latest message.
        return RongModelPos(rongModel, index, conversation.latestMessage != null)
    }
}
