/*
 * Fetches the TIM conversations of the official account and of the user's family group. The shared
 * timConversations helper passes TIM conversation ids to TIM through timCall.
 */
package com.gj.rong.conversations.provider

import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.room.timCall
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMManager
import io.reactivex.Observable
import io.rong.imlib.model.Conversation

/** The TIM conversations of these ids that TIM holds. */
internal fun timConversations(conversationIds: List<String>): Observable<List<V2TIMConversation>> = timCall {
    // The ids must be in TIM's conversation id form, such as "c2c_" or "group_" followed by the
    // id.
    V2TIMManager.getInstance().conversationManager.getConversationList(conversationIds, it)
}

/** The official account's conversation and the family group's. */
class RongOfficialConversationProvider {

    companion object {
        /**
         * The official account's target id.
         */
        private const val OFFICIAL_ID = "10000"

        @JvmStatic
        fun getOfficialId() = OFFICIAL_ID

        @JvmStatic
        fun getConversationType() = Conversation.ConversationType.SYSTEM
    }

    /**
     * Builds the official account's C2C conversation id from its target id.
     */
    fun getOfficialConversations() = timConversations(listOf("c2c_$OFFICIAL_ID"))

    /** The conversation of the group UserInfoConfig.fid; none when it is empty. */
    fun getFamilyConversations(): Observable<List<V2TIMConversation>> {
        val fid = UserInfoConfig.getInstance().fid
        // An empty fid gives an empty list without calling TIM.
        return if (fid.isEmpty()) Observable.just(emptyList()) else timConversations(listOf("group_$fid"))
    }
}
