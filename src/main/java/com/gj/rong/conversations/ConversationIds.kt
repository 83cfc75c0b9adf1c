/*
 * Resolves the target id of a TIM conversation from its type.
 */
package com.gj.rong.conversations

import com.tencent.imsdk.v2.V2TIMConversation

object ConversationIds {

    /** The user of a C2C conversation, else the group. */
    fun getTargetId(conversation: V2TIMConversation): String =
        if (conversation.type == V2TIMConversation.V2TIM_C2C) conversation.userID else conversation.groupID
}
