// Stand-in for the Tencent IM V2 SDK (needs its cloud service): in memory, the conversations, groups and profiles that
// the host seeds directly. Calls do their work at once and answer on the main thread, as the SDK's callbacks do.
package com.tencent.imsdk.v2

import android.os.Handler
import android.os.Looper

interface V2TIMCallback {
    fun onSuccess()
    fun onError(code: Int, desc: String?)
}

interface V2TIMValueCallback<T> {
    fun onSuccess(t: T)
    fun onError(code: Int, desc: String?)
}

private const val ERR_NOT_FOUND = 6017
private val main = Handler(Looper.getMainLooper())

private fun <T> answer(callback: V2TIMValueCallback<T>, result: T) = main.post { callback.onSuccess(result) }

private fun answer(callback: V2TIMCallback?) = main.post { callback?.onSuccess() }

class V2TIMManager private constructor() {

    /**
     * These managers are instance properties reached through getInstance() here, while the SDK
     * offers getConversationManager() and getGroupManager() as static calls on V2TIMManager.
     */
    val conversationManager = V2TIMConversationManager()
    val groupManager = V2TIMGroupManager()

    /** Profiles by user id. */
    val users = HashMap<String, V2TIMUserFullInfo>()

    /** The profiles of the users it knows; an error when it knows none of them. */
    fun getUsersInfo(userIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMUserFullInfo>>) {
        val found = userIDList.mapNotNull { users[it] }
        if (found.isEmpty()) main.post { callback.onError(ERR_NOT_FOUND, "no such user") } else answer(callback, found)
    }

    /** Leaves the group: the group and its conversation are gone. */
    fun quitGroup(groupID: String, callback: V2TIMCallback?) {
        groupManager.groups.remove(groupID)
        conversationManager.conversations.removeAll { it.groupID == groupID }
        answer(callback)
    }

    companion object {
        private val instance = V2TIMManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class V2TIMConversationManager {

    val conversations = ArrayList<V2TIMConversation>()

    /** A page of count conversations from offset nextSeq, ordered by orderKey, newest first. */
    fun getConversationList(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>) {
        val page = conversations.sortedByDescending { it.orderKey }.drop(nextSeq.toInt()).take(count)
        val next = nextSeq + page.size
        answer(callback, V2TIMConversationResult(page, next >= conversations.size, next))
    }

    fun getConversationList(conversationIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMConversation>>) =
        answer(callback, conversations.filter { it.conversationID in conversationIDList })

    fun deleteConversation(conversationID: String, callback: V2TIMCallback?) {
        conversations.removeAll { it.conversationID == conversationID }
        answer(callback)
    }

    fun cleanConversationUnreadMessageCount(conversationID: String, callback: V2TIMCallback?) {
        conversations.filter { it.conversationID == conversationID }.forEach { it.unreadCount = 0 }
        answer(callback)
    }
}

class V2TIMGroupManager {

    /** The groups the user is in, by group id. */
    val groups = HashMap<String, V2TIMGroupInfo>()

    /** A group that it doesn't hold answers a non-zero resultCode. */
    fun getGroupsInfo(groupIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMGroupInfoResult>>) =
        answer(callback, groupIDList.map { V2TIMGroupInfoResult(if (it in groups) 0 else ERR_NOT_FOUND, groups[it]) })
}
