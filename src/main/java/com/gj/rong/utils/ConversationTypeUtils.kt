package com.gj.rong.utils

import com.gj.rong.conversations.provider.RongOfficialConversationProvider
import io.rong.imlib.model.Conversation

object ConversationTypeUtils {

    /** The official account's type for its id, else PRIVATE. */
    fun getConversationType(targetId: String): Conversation.ConversationType =
        if (targetId == RongOfficialConversationProvider.getOfficialId()) {
            RongOfficialConversationProvider.getConversationType()
        } else {
            Conversation.ConversationType.PRIVATE
        }
}
