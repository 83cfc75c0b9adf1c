package com.gj.rong.conversations.provider

import android.content.ContentValues
import android.database.DatabaseUtils
import android.os.Looper
import com.efeizao.feizao.event.SetTopEvent
import com.gj.basemodule.common.RxBus
import com.gj.basemodule.db.AppDatabase
import com.gj.basemodule.db.model.IMUserInfo
import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.R
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.AdapterUI
import com.gj.rong.conversations.Changer.ALL
import com.gj.rong.conversations.Changer.CHANGE
import com.gj.rong.conversations.Changer.INSERT
import com.gj.rong.conversations.Changer.REMOVE
import com.gj.rong.event.IntimacyConversationEvent
import com.gj.rong.event.UnreadChangedEvent
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_C2C
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** One test a job of the conversation list, through ConversationListProvider as the screen calls it. */
class ConversationListProviderTest : ConversationListTestBase() {

    private val all = AdapterUI(ALL, -1)
    private val intimacyEvents = ArrayList<IntimacyConversationEvent>()

    @Subscribe
    fun onIntimacyConversation(event: IntimacyConversationEvent) {
        intimacyEvents.add(event)
    }

    @Test
    fun j1RefreshListsTheSectionsWithProfilesAndTheSquare() {
        provider.load(true)
        idle()

        assertEquals(listOf("10000", "f1", "u1", "u2", "u3"), ids())
        assertEquals(listOf("Official", "Family", "Ann", "Bob", "Cat"), names())
        assertEquals(listOf(false, false, true, false, false), rows.map { (it as RongModel).isTop })
        assertEquals(listOf(0, 0, 0, 2, 0), rows.map { (it as RongModel).unreadCount })
        // the rows; their profiles; the square's row; then the Rong page that a short first screen asks for
        assertEquals(listOf(all, all, AdapterUI(CHANGE, 0), AdapterUI(CHANGE, 1), AdapterUI(CHANGE, 1), all), changes)
    }

    @Test
    fun j2LoadMorePagesTimByNextSeqThenRongWithoutRepeatingRows() {
        for (i in 1..22) tim.conversationManager.conversations.add(V2TIMConversation(V2TIM_C2C, "n$i", 100L - i))
        receive("u2", sentTime = 6)
        receive("r1", sentTime = 5)
        loaded()
        // the first TIM page of 20 gives 17 normal rows: the official, square and pinned chats stand in their sections
        assertEquals(20, rows.size)

        provider.load(false)
        idle()
        assertEquals(27, rows.size)
        assertEquals("n22", ids().last())

        changes.clear()
        provider.load(false)
        idle()
        assertEquals(listOf("n22", "r1"), ids().takeLast(2))
        assertEquals(28, rows.size)
        assertEquals(ids().distinct(), ids())
        assertEquals(listOf(all), changes)
    }

    @Test
    fun j3ARongMessageMovesOrInsertsItsRowAndReturnsItsUnread() {
        loaded()

        assertEquals(1, provider.handleNewMsg(receive("u3")))
        assertEquals(listOf("10000", "f1", "u1", "u3", "u2"), ids())
        assertEquals(1, provider.handleNewMsg(receive("u9")))
        idle()

        assertEquals(listOf("10000", "f1", "u1", "u9", "u3", "u2"), ids())
        assertEquals(listOf("Ivy", "Cat"), listOf(row("u9").userInfo?.nickname, row("u3").userInfo?.nickname))
        assertEquals(listOf(1, 1), listOf(row("u9").unreadCount, row("u3").unreadCount))
        assertEquals(listOf(all, AdapterUI(INSERT, 3), all), changes)
    }

    @Test
    fun j4TimChangesMoveUpdateOrInsertRows() {
        loaded()

        provider.handleTimConversation(listOf(
            V2TIMConversation(V2TIM_C2C, "u3", 200, unreadCount = 4),
            V2TIMConversation(V2TIM_C2C, "u2", 130, unreadCount = 5),
            V2TIMConversation(V2TIM_C2C, "u9", 190)), true)
        idle()

        assertEquals(listOf("10000", "f1", "u1", "u9", "u3", "u2"), ids())
        assertEquals(listOf(0, 4, 5), listOf(row("u9").unreadCount, row("u3").unreadCount, row("u2").unreadCount))
        assertEquals("Ivy", row("u9").userInfo?.nickname)
        // u3 moved, u2 updated in place, u9 inserted, then its Rong conversation and its profile
        assertEquals(listOf(all, AdapterUI(CHANGE, 4), AdapterUI(INSERT, 3), AdapterUI(CHANGE, 3), all), changes)
    }

    @Test
    fun j5PinAndUnpinMoveTheRowAndSendSetTopEvent() {
        loaded()
        val events = RxBus.getInstance().toObservable(SetTopEvent::class.java).map { it.isSuccess }.test()

        provider.setToTop(row("u3"))
        idle()
        assertEquals(listOf("10000", "f1", "u3", "u1", "u2"), ids())
        assertTrue(row("u3").isTop && rong.getConversation(PRIVATE, "u3")!!.isTop)

        provider.cancelToTop(row("u3"))
        idle()
        assertEquals(listOf("10000", "f1", "u1", "u3", "u2"), ids())
        assertFalse(row("u3").isTop || rong.getConversation(PRIVATE, "u3")!!.isTop)
        events.assertValues(true, true).dispose()
        assertEquals(listOf(all, all), changes)
    }

    @Test
    fun j6DeleteRemovesTheChatInBothImsItsRowAndItsGiftMessages() {
        val database = AppDatabase.getAppDataBase().writableDatabase
        database.insert("gift_message", null, ContentValues().apply { put("targetId", "u2") })
        receive("u2")
        loaded()

        provider.delete(row("u2"))
        idle()

        assertEquals(listOf("10000", "f1", "u1", "u3"), ids())
        assertTrue(tim.conversationManager.conversations.none { it.userID == "u2" })
        assertNull(rong.getConversation(PRIVATE, "u2"))
        assertEquals(0L, DatabaseUtils.queryNumEntries(database, "gift_message", "targetId = ?", arrayOf("u2")))
        assertEquals(listOf(AdapterUI(REMOVE, 3)), changes)
    }

    @Test
    fun j7DeleteFamilyRemovesItsChatAndRowAndClearsFid() {
        loaded()

        provider.deleteTimFamily(row("f1"))
        idle()

        assertEquals(listOf("10000", "u1", "u2", "u3"), ids())
        assertTrue(tim.conversationManager.conversations.none { it.groupID == "f1" })
        assertEquals("", UserInfoConfig.getInstance().fid)
        assertEquals(listOf(AdapterUI(REMOVE, 1)), changes)
    }

    @Test
    fun j8DeleteAllKeepsOnlyTheOfficialAndFamilyChats() {
        receive("r1")
        loaded()
        val unreadChanged = RxBus.getInstance().toObservable(UnreadChangedEvent::class.java).test()
        var result: Boolean? = null

        provider.deleteAll(false) { result = it }
        idle()

        assertEquals(listOf("10000", "f1"), ids())
        assertEquals(listOf("c2c_10000", "group_f1"), tim.conversationManager.conversations.map { it.conversationID })
        assertTrue(listOf("u1", "r1").all { rong.getConversation(PRIVATE, it) == null })
        assertEquals(true, result)
        unreadChanged.assertValueCount(1).dispose()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.im_delete_success), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(all), changes)
    }

    @Test
    fun j9UnreadIsClearedForARowInTimAndForAll() {
        receive("u3")
        loaded()
        assertTrue(provider.hasUnreadMsgs())

        provider.clearUnreadStatus(row("u2"))
        provider.clearTimUnreadStatus(row("u2").timConversation!!)
        idle()
        assertEquals(0, row("u2").unreadCount)
        assertEquals(0, tim.conversationManager.conversations.first { it.userID == "u2" }.unreadCount)

        var result: Boolean? = null
        provider.ignoreAllUnread { result = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(true, result)
        assertFalse(provider.hasUnreadMsgs())
        assertEquals(0, rong.getConversation(PRIVATE, "u3")!!.unreadMessageCount)
        assertEquals(listOf(AdapterUI(CHANGE, 3), all), changes)
    }

    @Test
    fun j10FindsTheFirstUnreadRow() {
        loaded()
        var position = -1

        provider.findLatestUnreadConversation { position = it }
        idle()

        assertEquals(3, position)
    }

    @Test
    fun j11BackFromAChatTheRowIsReadWithItsNamesAndAnUnknownIntimateChatIsPosted() {
        loaded()

        provider.resortConversation(RongModel(row("u2").timConversation, IMUserInfo("u2", "Bobby", "b.png")))
        assertEquals(listOf(0, "Bobby", "b.png"), listOf(row("u2").unreadCount, row("u2").userInfo?.nickname, row("u2").userInfo?.headPic))
        assertFalse(provider.hasUnreadMsgs())

        EventBus.getDefault().register(this)
        val stranger = V2TIMConversation(V2TIM_C2C, "x1")
        provider.resortConversation(RongModel(stranger, IMUserInfo("x1").apply { intimacyLevel = 3 }))
        EventBus.getDefault().unregister(this)
        assertSame(stranger, intimacyEvents.single().conversations.single())
        assertTrue(intimacyEvents.single().isIgnore)
        assertEquals(listOf(AdapterUI(CHANGE, 3)), changes)
    }

    @Test
    fun j12ForceUpdateReloadsTheProfile() {
        loaded()
        tim.users["u2"] = V2TIMUserFullInfo("u2", "Bobby", null)

        provider.forceUpdateUserInfo(row("u2"))
        idle()

        assertEquals("Bobby", row("u2").userInfo?.nickname)
        assertEquals(listOf(AdapterUI(CHANGE, 3)), changes)
    }

    @Test
    fun j13RowUpdatesAndClearing() {
        loaded()

        provider.updateConversationUndisturbedStatus(row("u2"))
        val copied = provider.getRongmodel(RongModel(row("u3").timConversation, IMUserInfo("u3", "Cathy")))
        assertSame(row("u3"), copied)
        assertEquals("Cathy", copied.userInfo?.nickname)

        provider.clearC2CData()
        assertEquals(listOf("10000", "f1"), ids())
        provider.setFamilyConversationSize(0)
        provider.clearC2CData()
        assertEquals(listOf("10000"), ids())

        provider.load(true)
        provider.clear()
        idle()
        assertEquals(listOf("10000"), ids())

        provider.clearAllData()
        assertTrue(rows.isEmpty())
        assertEquals(listOf(AdapterUI(CHANGE, 3), all, all, all), changes)
    }
}
