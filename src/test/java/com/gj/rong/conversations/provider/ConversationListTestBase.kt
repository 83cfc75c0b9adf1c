package com.gj.rong.conversations.provider

import android.os.Looper
import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.AdapterUI
import com.gj.rong.message.CustomUserInfoMessage
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_C2C
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_GROUP
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Conversation.ConversationType
import io.rong.imlib.model.Message
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.guojiang.core.util.UIUtils

/**
 * The host's part: both IM stand-ins seeded with an official chat (10000), the family square f1, u1 pinned in Rong,
 * and u2 (2 unread), u3; a provider with both callbacks. The io scheduler runs in place, so idling the main looper
 * runs everything through.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ConversationListTestBase {

    val tim: V2TIMManager = V2TIMManager.getInstance()
    val rong: RongIMClient = RongIMClient.getInstance()
    val provider = ConversationListProvider()
    var rows: List<Any> = emptyList()
    val changes = ArrayList<AdapterUI>()

    @Before
    fun seed() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        UIUtils.init(RuntimeEnvironment.getApplication())
        rong.getConversationListByPage(object : RongIMClient.ResultCallback<List<Conversation>>() {
            override fun onSuccess(t: List<Conversation>?) = t!!.forEach { rong.removeConversation(it.conversationType, it.targetId, null) }
            override fun onError(errorCode: RongIMClient.ErrorCode?) {}
        }, 0L, Int.MAX_VALUE)
        idle()
        UserInfoConfig.getInstance().fid = "f1"
        tim.conversationManager.conversations.apply {
            clear()
            add(V2TIMConversation(V2TIM_C2C, "10000", 150))
            add(V2TIMConversation(V2TIM_GROUP, "f1", 140, groupType = "Public"))
            add(V2TIMConversation(V2TIM_C2C, "u1", 110))
            add(V2TIMConversation(V2TIM_C2C, "u2", 130, unreadCount = 2))
            add(V2TIMConversation(V2TIM_C2C, "u3", 120))
        }
        tim.groupManager.groups.apply { clear(); put("f1", V2TIMGroupInfo("f1", "Family", "f.png")) }
        tim.users.clear()
        for ((id, name) in listOf("10000" to "Official", "u1" to "Ann", "u2" to "Bob", "u3" to "Cat", "u9" to "Ivy")) {
            tim.users[id] = V2TIMUserFullInfo(id, name, "$id.png")
        }
        rong.setConversationToTop(ConversationType.PRIVATE, "u1", true, null)
        provider.itemsChange = { rows = it.items }
        provider.adapterDataChange = { changes.add(it) }
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** load(true) as the screen starts, run through; the changes it made are dropped. */
    fun loaded() {
        provider.load(true)
        idle()
        changes.clear()
    }

    /** A message the host's Rong receives. */
    fun receive(targetId: String, type: ConversationType = ConversationType.PRIVATE, sentTime: Long = System.currentTimeMillis()) =
        Message(type, targetId, CustomUserInfoMessage(), sentTime).also { rong.receive(it) }

    fun ids() = rows.map { (it as RongModel).targetId }

    fun names() = rows.map { (it as RongModel).userInfo?.nickname }

    fun row(targetId: String) = rows.first { (it as RongModel).targetId == targetId } as RongModel
}
