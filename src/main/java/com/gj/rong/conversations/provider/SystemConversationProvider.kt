/*
 * Fetches Rong system conversations through rongCall.
 */
package com.gj.rong.conversations.provider

import com.gj.rong.conversations.handler.rongCall
import io.reactivex.Observable
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class SystemConversationProvider {

    /** The Rong system conversations. */
    fun loadNewMessages(): Observable<List<Conversation>> = rongCall {
        // Starts from time 0 and asks for every system conversation in one page.
        RongIMClient.getInstance().getConversationListByPage(it, 0L, Int.MAX_VALUE, Conversation.ConversationType.SYSTEM)
    }
}
