/*
 * Fetches Rong conversation lists through rongCall: a page of private and system chats, all chats,
 * and the pinned ones converted into their TIM conversations.
 */
package com.gj.rong.conversations.provider

import com.gj.rong.conversations.handler.rongCall
import com.tencent.imsdk.v2.V2TIMConversation
import io.reactivex.Observable
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Conversation.ConversationType

/**
 * The number of Rong conversations fetched per page.
 */
private const val PAGE_SIZE = 20

/** The Rong conversations of the list. */
class RongNormalConversationProvider {

    /** A page of the private and official chats sent before time (0: the newest), newest first. */
    fun getConversationsBefore(time: Long): Observable<List<Conversation>> = rongCall {
        // time is the paging point: 0 starts from the newest, and a later page passes an earlier
        // time.
        RongIMClient.getInstance().getConversationListByPage(it, time, PAGE_SIZE, ConversationType.PRIVATE, ConversationType.SYSTEM)
    }

    /** The pinned Rong chats, as their TIM conversations. */
    fun getTopConversations(): Observable<List<V2TIMConversation>> = getAllConversations().flatMap { all ->
        timConversations(all.filter { it.isTop }.map { "c2c_${it.targetId}" })
    }

    fun getAllConversations(): Observable<List<Conversation>> = rongCall {
        // Asks for every conversation in one page, with no type filter given.
        RongIMClient.getInstance().getConversationListByPage(it, 0L, Int.MAX_VALUE)
    }
}
