// Stand-in for the Rong IM SDK (needs its cloud service): an in-memory store on this device. Calls do their work at
// once and answer on the main thread, as the SDK's callbacks do.
package io.rong.imlib

import android.os.Handler
import android.os.Looper
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message

class RongIMClient private constructor() {

    abstract class ResultCallback<T> {
        abstract fun onSuccess(t: T?)
        abstract fun onError(errorCode: ErrorCode?)
    }

    /**
     * Only one code is defined here, while the SDK's ErrorCode enum has many more, covering
     * network, connection and server failures among others.
     */
    enum class ErrorCode { PARAMETER_ERROR }

    private val conversations = LinkedHashMap<String, Conversation>()
    private val messages = ArrayList<Message>()
    private val main = Handler(Looper.getMainLooper())

    /** The host side's way in: a message received from the service is stored and updates its conversation. */
    fun receive(message: Message) {
        messages.add(message)
        val conversation = hold(message.conversationType, message.targetId)
        conversation.latestMessage = message.content
        conversation.sentTime = message.sentTime
        conversation.unreadMessageCount++
    }

    fun getConversation(type: ConversationType, targetId: String): Conversation? = conversations[key(type, targetId)]

    fun getConversation(type: ConversationType, targetId: String, callback: ResultCallback<Conversation>) =
        answer(callback, targetId) { getConversation(type, targetId) }

    /** The conversations of the types (all when none is given), newest first, sent before timeStamp (0: from the newest). */
    fun getConversationListByPage(callback: ResultCallback<List<Conversation>>, timeStamp: Long, count: Int, vararg types: ConversationType) =
        answer(callback, null) {
            conversations.values.filter { (types.isEmpty() || it.conversationType in types) && (timeStamp == 0L || it.sentTime < timeStamp) }
                .sortedByDescending { it.sentTime }.take(count)
        }

    /** The conversation's messages, newest first. */
    fun getHistoryMessages(type: ConversationType, targetId: String, count: Int, callback: ResultCallback<List<Message>>) =
        answer(callback, targetId) {
            messages.filter { it.conversationType == type && it.targetId == targetId }.sortedByDescending { it.sentTime }.take(count)
        }

    fun clearMessagesUnreadStatus(type: ConversationType, targetId: String, callback: ResultCallback<Boolean>?) =
        answer(callback, targetId) { getConversation(type, targetId)?.unreadMessageCount = 0; true }

    fun removeConversation(type: ConversationType, targetId: String, callback: ResultCallback<Boolean>?) =
        answer(callback, targetId) { conversations.remove(key(type, targetId)) != null }

    /** Pins or unpins the conversation, holding it first when the store lacks it. */
    fun setConversationToTop(type: ConversationType, targetId: String, isTop: Boolean, callback: ResultCallback<Boolean>?) =
        answer(callback, targetId) { hold(type, targetId).isTop = isTop; true }

    private fun key(type: ConversationType, targetId: String) = "$type:$targetId"

    private fun hold(type: ConversationType, targetId: String) =
        conversations.getOrPut(key(type, targetId)) { Conversation(type, targetId) }

    /** An empty target id is refused, as the SDK checks; else the work is done now and its result answered. */
    private fun <T> answer(callback: ResultCallback<T>?, targetId: String?, work: () -> T?) {
        if (targetId == "") {
            main.post { callback?.onError(ErrorCode.PARAMETER_ERROR) }
            return
        }
        val result = work()
        main.post { callback?.onSuccess(result) }
    }

    companion object {
        private val instance = RongIMClient()

        @JvmStatic
        fun getInstance() = instance
    }
}
