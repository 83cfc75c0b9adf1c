/*
 * Wraps TIM value callbacks in Observables and provides the room's TIM conversation calls. timCall
 * emits the value then completes, or fails with a RongConversationException carrying TIM's
 * description and code. The controller pages through TIM conversations, quits groups and clears a
 * conversation's unread count.
 */
package com.gj.rong.room

import com.gj.rong.conversations.RongConversationException
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.reactivex.Observable

/**
 * The number of TIM conversations fetched per page when not loading all.
 */
private const val PAGE_SIZE = 20

/** The TIM answer as an Observable: the value, or a RongConversationException. */
internal fun <T : Any> timCall(call: (V2TIMValueCallback<T>) -> Unit): Observable<T> = Observable.create { emitter ->
    call(object : V2TIMValueCallback<T> {
        override fun onSuccess(t: T) {
            // Emits exactly one value and then completes.
            emitter.onNext(t)
            emitter.onComplete()
        }

        override fun onError(code: Int, desc: String?) {
            // The tip reads as TIM's description followed by its code in parentheses.
            emitter.onError(RongConversationException("$desc($code)"))
        }
    })
}

class TimRoomController {

    /** A page of TIM conversations from nextSeq; with isAll, all of them. */
    fun getConversationList(nextSeq: Long, isAll: Boolean): Observable<V2TIMConversationResult> = timCall {
        // nextSeq is TIM's paging position, and isAll asks for every conversation in one page.
        V2TIMManager.getInstance().conversationManager.getConversationList(nextSeq, if (isAll) Int.MAX_VALUE else PAGE_SIZE, it)
    }

    /**
     * Calls TIM directly, so the result arrives on the callback rather than as an Observable.
     */
    fun quitGroup(groupID: String, callback: V2TIMCallback?) = V2TIMManager.getInstance().quitGroup(groupID, callback)

    fun clearUnread(conversation: V2TIMConversation) =
        V2TIMManager.getInstance().conversationManager.cleanConversationUnreadMessageCount(conversation.conversationID, null)
}
