/*
 * Builds conversation rows with profiles and loads those profiles from TIM. loadUserInfos turns
 * loaded TIM or Rong conversations into rows, using cached profiles or placeholders, and picks out
 * the square's row and the rows that need loading. updateUserInfos fetches profiles from TIM,
 * stores them in the cache by target id, and sets them on the rows. Removing a target drops its
 * cached profile and its unread mark in ConversationHandler.
 */
package com.gj.rong.conversations.provider

import com.gj.basemodule.db.model.IMUserInfo
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.ConversationsLoadResult
import com.gj.rong.conversations.RongModelPos
import com.gj.rong.conversations.handler.ConversationHandler
import com.gj.rong.room.timCall
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import io.reactivex.Observable
import io.rong.imlib.model.Conversation
import java.util.concurrent.ConcurrentHashMap

/** The rows' profiles: the loaded ones by target id, and loading them from TIM. */
class UserInfosUpdater(private val handler: ConversationHandler) {

    /**
     * Filled only by updateUserInfos and emptied only by remove; the concurrent map tolerates
     * access from different threads.
     */
    private val userInfos = ConcurrentHashMap<String, IMUserInfo>()

    /**
     * Rows for the loaded TIM or Rong conversations, with the profile loaded before or a placeholder to refresh. The
     * "Public" square's row takes the kept square info and comes back as squarePos. The rows to load profiles for are
     * all others on a refresh, else those with a placeholder.
     */
    fun loadUserInfos(conversations: List<Any>, squareInfo: IMUserInfo?, isRefresh: Boolean): Observable<ConversationsLoadResult> =
        Observable.fromCallable {
            // The work runs when subscribed, on the subscribing thread.
            var squarePos: RongModelPos? = null
            val rows = conversations.mapIndexed { index, conversation ->
                val rongModel = if (conversation is Conversation) {
                    // A Rong row copies its counts and time from the conversation; a TIM row gets
                    // its unread count through the timConversation setter.
                    RongModel(null, null, conversation).apply {
                        unreadCount = conversation.unreadMessageCount
                        latestMessage = conversation.latestMessage
                        sentTime = conversation.sentTime
                    }
                } else {
                    RongModel(conversation as V2TIMConversation, null)
                }
                val targetId = rongModel.targetId
                // A target with no cached profile gets a placeholder using the target id as uid
                // and nickname, marked for refresh.
                rongModel.userInfo = userInfos[targetId] ?: IMUserInfo(targetId, targetId, needRefresh = true)
                if ("Public" == rongModel.timConversation?.groupType) {
                    // The kept square profile replaces the row's profile when one is given.
                    rongModel.userInfo = squareInfo ?: rongModel.userInfo
                    // The position is the row's index in conversations; if several rows are
                    // "Public", the last one wins.
                    squarePos = RongModelPos(rongModel, index, true)
                }
                rongModel
            }
            val square = squarePos?.rongModel
            // On a refresh every row but the square needs loading; otherwise only placeholder rows
            // do. The square row is compared by identity.
            ConversationsLoadResult(rows, rows.filter { it !== square && (isRefresh || it.userInfo?.needRefresh == true) }, squarePos)
        }

    /** Loads the rows' profiles from TIM; rows it has none for keep theirs. */
    fun updateUserInfos(rongModels: List<RongModel>): Observable<List<RongModel>> = timCall<List<V2TIMUserFullInfo>> {
        // Requests the profiles of every row's target id in one TIM call.
        V2TIMManager.getInstance().getUsersInfo(rongModels.map { it.targetId }, it)
    }.map { profiles ->
        for (profile in profiles) {
            // A loaded profile has needRefresh false and replaces any cached one.
            val userInfo = IMUserInfo(profile.userID, profile.nickName, profile.faceUrl)
            userInfos[profile.userID] = userInfo
            // Every row with this target gets the same profile object.
            rongModels.filter { it.targetId == profile.userID }.forEach { it.userInfo = userInfo }
        }
        rongModels
    }

    /**
     * Emits the same row once its profile has been asked for.
     */
    fun forceUpdate(rongModel: RongModel): Observable<RongModel> = updateUserInfos(listOf(rongModel)).map { rongModel }

    /** Forgets the profile and the unread mark of a deleted chat. */
    fun remove(targetId: String) {
        userInfos.remove(targetId)
        handler.markRead(targetId)
    }

    /**
     * The cache entry and unread mark are removed only when the Observable is subscribed.
     */
    fun deleteUserInfo(rongModel: RongModel): Observable<RongModel> = Observable.fromCallable {
        remove(rongModel.targetId)
        rongModel
    }
}
