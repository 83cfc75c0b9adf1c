/*
 * Wraps the Rong and TIM conversation calls in Observables: loading a usable latest message,
 * pinning, deleting, re-syncing unread counts, and finding the first unread row. rongCall turns a
 * Rong result callback into one emission or a RongConversationException. The handler also keeps a
 * set of target ids marked unread. ConversationItems and NewMessageHandler add to it,
 * UserInfosUpdater removes from it, and hasUnread counts only ids the shared
 * ConversationExistChecker still lists.
 */
package com.gj.rong.conversations.handler

import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.ConversationIds
import com.gj.rong.conversations.RongConversationException
import com.gj.rong.conversations.RongModelUpdate
import com.gj.rong.conversations.finder.ConversationExistChecker
import com.gj.rong.conversations.provider.ConversationItems
import com.gj.rong.utils.ConversationTypeUtils
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMManager
import io.reactivex.Observable
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import java.util.concurrent.ConcurrentHashMap

/** The Rong answer as an Observable: the value (nothing for null), or a RongConversationException. */
internal fun <T : Any> rongCall(call: (RongIMClient.ResultCallback<T>) -> Unit): Observable<T> = Observable.create { emitter ->
    call(object : RongIMClient.ResultCallback<T>() {
        override fun onSuccess(t: T?) {
            // A null result completes without a value, so operators chained after the call never
            // run. For example, a null getConversation answer makes reSyncStatus emit nothing.
            if (t != null) emitter.onNext(t)
            emitter.onComplete()
        }

        override fun onError(errorCode: RongIMClient.ErrorCode?) {
            // The exception's tip is the prefixed text plus the Rong error code, ready to show the
            // user.
            emitter.onError(RongConversationException("操作失败：$errorCode"))
        }
    })
}

/** The IM calls on conversations, and the unread marks by target id. */
class ConversationHandler(private val checker: ConversationExistChecker) {

    /**
     * The set is backed by a ConcurrentHashMap, so marks can be added and removed from several
     * threads without extra locking.
     */
    private val unreadIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Looks up the Rong client on each use rather than keeping a reference.
     */
    private val rong get() = RongIMClient.getInstance()

    fun markUnread(targetId: String) {
        unreadIds.add(targetId)
    }

    fun markRead(targetId: String) {
        unreadIds.remove(targetId)
    }

    /** Counts only the conversations still listed. */
    fun hasUnread() = unreadIds.any { checker.get(it) != null }

    /** The conversation with a latest message that has content, from its history when the latest has none. */
    fun findValidLatestMessage(conversation: Conversation): Observable<Conversation> {
        // A conversation that already has a latest message is emitted unchanged, with no Rong
        // call.
        if (conversation.latestMessage != null) return Observable.just(conversation)
        // Reads up to 20 history messages. If Rong answers with null, nothing is emitted, and
        // findValidLatestMessages then leaves this conversation out of its list.
        return rongCall<List<Message>> { rong.getHistoryMessages(conversation.conversationType, conversation.targetId, 20, it) }
            .map { history ->
                conversation.latestMessage = history.firstOrNull { it.content != null }?.content
                conversation
            }
    }

    /**
     * concatMap handles one item at a time and keeps the input order; non-Rong items pass through
     * unchanged, and toList emits once every item is done.
     */
    fun findValidLatestMessages(conversations: List<Any>): Observable<List<Any>> =
        Observable.fromIterable(conversations)
            .concatMap { if (it is Conversation) findValidLatestMessage(it) else Observable.just(it) }
            .toList()
            .toObservable()

    /** Clears the Rong unread of the conversations, and every unread mark. */
    fun clearUnread(conversations: List<Any>) {
        for (it in conversations) {
            // Passes no callback, so the outcome of each clear is not observed.
            if (it is Conversation) rong.clearMessagesUnreadStatus(it.conversationType, it.targetId, null)
        }
        // Clears every mark, including those of conversations not in the list passed in.
        unreadIds.clear()
    }

    fun setTop(rongModel: RongModel) = setTop(rongModel, true)

    fun cancelTop(rongModel: RongModel) = setTop(rongModel, false)

    /**
     * Rong's Boolean answer is not inspected; any emitted value counts as success.
     */
    private fun setTop(rongModel: RongModel, isTop: Boolean): Observable<RongModel> = rongCall<Boolean> {
        rong.setConversationToTop(ConversationTypeUtils.getConversationType(rongModel.targetId), rongModel.targetId, isTop, it)
    }.map {
        // isTop changes only after Rong answers, so a failed or null answer leaves the row's pin
        // state unchanged.
        rongModel.isTop = isTop
        rongModel
    }

    private fun removeRong(type: Conversation.ConversationType, targetId: String) =
        rongCall<Boolean> { rong.removeConversation(type, targetId, it) }

    /** Deletes the row's chat in Rong and in TIM; emits its TIM conversation. */
    fun delete(rongModel: RongModel): Observable<Any> =
        removeRong(ConversationTypeUtils.getConversationType(rongModel.targetId), rongModel.targetId)
            .flatMap { deleteTimConversation(rongModel.timConversation!!, false) }

    /** Deletes every conversation but those of the official and family rows; emits each one deleted. */
    fun deleteAll(conversations: List<Any>, items: ConversationItems): Observable<Any> {
        // Collects the target ids of the official and family sections; with officialSize 1 and
        // familySize 1, these are the first two rows.
        val kept = items.allItems.take(items.topPosition()).map { (it as RongModel).targetId }
        // Deletes one conversation at a time in input order; the first error ends the stream and
        // the remaining conversations are not deleted.
        return Observable.fromIterable(conversations).concatMap { conversation ->
            when {
                conversation is V2TIMConversation && ConversationIds.getTargetId(conversation) !in kept ->
                    deleteTimConversation(conversation, false)
                conversation is Conversation && conversation.targetId !in kept ->
                    removeRong(conversation.conversationType, conversation.targetId).map<Any> { conversation }
                else -> Observable.empty<Any>()
            }
        }
    }

    /** Deletes the TIM conversation, and leaves its group with quitGroup; emits the conversation. */
    fun deleteTimConversation(conversation: V2TIMConversation, quitGroup: Boolean): Observable<Any> = Observable.create { emitter ->
        V2TIMManager.getInstance().conversationManager.deleteConversation(conversation.conversationID, object : V2TIMCallback {
            override fun onSuccess() {
                // Quits only when asked and only for group conversations; the null callback means
                // the quit's outcome is not observed.
                if (quitGroup && conversation.type == V2TIMConversation.V2TIM_GROUP) {
                    V2TIMManager.getInstance().quitGroup(conversation.groupID, null)
                }
                // The conversation is emitted after TIM's delete succeeds, whether or not a group
                // quit was started.
                emitter.onNext(conversation)
                emitter.onComplete()
            }

            override fun onError(code: Int, desc: String?) {
                // Wraps TIM's description and code as the user-visible tip.
                emitter.onError(RongConversationException("$desc($code)"))
            }
        })
    }

    /** Takes the row's Rong conversation and unread count again. */
    fun reSyncStatus(update: RongModelUpdate): Observable<RongModelUpdate> {
        val rongModel = update.rongModel
        return rongCall<Conversation> {
            // The conversation type is derived from the target id, not taken from the row.
            rong.getConversation(ConversationTypeUtils.getConversationType(rongModel.targetId), rongModel.targetId, it)
        }.map {
            rongModel.conversation = it
            rongModel.unreadCount = it.unreadMessageCount
            // Re-emits the same update object, now carrying the fresh conversation and count.
            update
        }
    }

    /** The position of the first row with unread messages, or -1. */
    fun findLatestUnread(items: List<Any>): Observable<Int> =
        Observable.fromCallable { items.indexOfFirst { it is RongModel && it.unreadCount > 0 } }
}
