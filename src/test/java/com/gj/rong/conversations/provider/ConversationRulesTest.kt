package com.gj.rong.conversations.provider

import com.efeizao.feizao.event.SetTopEvent
import com.gj.basemodule.common.RxBus
import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.conversations.AdapterUI
import com.gj.rong.conversations.Changer.ALL
import com.gj.rong.conversations.Changer.INSERT
import com.gj.rong.conversations.Changer.REMOVE
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_C2C
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import io.rong.imlib.model.Conversation.ConversationType.GROUP
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import io.rong.imlib.model.Conversation.ConversationType.SYSTEM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules the conversation list rests on, grouped by the class that keeps each, driven through the provider. */
class ConversationRulesTest : ConversationListTestBase() {

    // NewMessageHandler and ConversationItems: where a Rong message lands

    @Test
    fun aRongGroupMessageIsLeftOutAndAnOfficialOneGrowsTheOfficialSection() {
        loaded()

        assertEquals(0, provider.handleNewMsg(receive("g1", GROUP)))
        assertEquals(listOf("10000", "f1", "u1", "u2", "u3"), ids())

        assertEquals(1, provider.handleNewMsg(receive("10001", SYSTEM)))
        provider.handleNewMsg(receive("u9"))
        assertEquals(listOf("10001", "10000", "f1", "u1", "u9", "u2", "u3"), ids())
        assertEquals(listOf(AdapterUI(INSERT, 0), AdapterUI(INSERT, 4)), changes)
    }

    // ConversationItems: unpinning

    @Test
    fun anUnpinnedRowStartsTheNormalSectionAndThePinnedSectionShrinks() {
        loaded()

        provider.cancelToTop(row("u1"))
        idle()
        changes.clear()
        provider.handleNewMsg(receive("u9"))

        assertEquals(listOf("10000", "f1", "u9", "u1", "u2", "u3"), ids())
        assertEquals(listOf(AdapterUI(INSERT, 2)), changes)
    }

    // RongNormalConversationProvider with load(false): Rong pages, once TIM is finished

    @Test
    fun rongIsPagedByTheOldestNonOfficialTimeWithoutRepeatingRows() {
        for (i in 3..21) receive("r$i", sentTime = 100L * i)
        receive("10000", SYSTEM, 250) // the official chat ends the first page
        receive("t", sentTime = 250) // as old as it, t falls to the second page
        receive("r1", sentTime = 100)
        loaded()
        assertEquals(24, rows.size)

        provider.load(false)
        idle()

        assertEquals(listOf("r3", "t", "r1"), ids().takeLast(3))
        assertEquals(26, rows.size)
        assertEquals(ids().distinct(), ids())
    }

    // ConversationHandler: pinning fails for a row whose target id is empty

    @Test
    fun pinningARowWithAnEmptyTargetIdFailsWithItsTip() {
        loaded()
        provider.handleTimConversation(listOf(V2TIMConversation(V2TIM_C2C, "", 1)), true)
        idle()
        val before = ids()
        changes.clear()
        val events = RxBus.getInstance().toObservable(SetTopEvent::class.java).map { it.isSuccess }.test()

        provider.setToTop(row(""))
        idle()

        events.assertValues(false).dispose()
        assertEquals("操作失败：PARAMETER_ERROR", ShadowToast.getTextOfLatestToast())
        assertEquals(before, ids())
        assertTrue(changes.isEmpty())
    }

    // GroupSquaresUpdater on a refresh: the square's group is gone

    @Test
    fun aSquareWhoseGroupIsGoneIsQuitOnRefreshAndItsSectionEmptied() {
        loaded()
        tim.groupManager.groups.clear()

        provider.load(true)
        idle()

        assertEquals(listOf("10000", "u1", "u2", "u3"), ids())
        assertTrue(AdapterUI(REMOVE, 1) in changes)
        assertTrue(tim.conversationManager.conversations.none { it.groupID == "f1" })
        assertEquals("", UserInfoConfig.getInstance().fid)
        // with no family section, a pinned chat's new row comes right after the official one
        rong.setConversationToTop(PRIVATE, "u9", true, null)
        changes.clear()
        provider.handleNewMsg(receive("u9"))
        assertEquals(AdapterUI(INSERT, 1), changes.first())
    }

    // UserInfoQueue: one batch at a time, and a failed batch again

    @Test
    fun profilesAreAskedOneBatchAtATimeAndAFailedBatchAgain() {
        loaded()
        provider.handleNewMsg(receive("v1")) // no profile yet: its batch fails
        idle()
        val ids = listOf("v1", "v2", "v3", "v4")
        for (id in ids) tim.users[id] = V2TIMUserFullInfo(id, id.uppercase(), null)
        changes.clear()

        for (id in ids.drop(1)) provider.handleNewMsg(receive(id))
        idle()

        assertEquals(listOf("V1", "V2", "V3", "V4"), ids.map { row(it).userInfo?.nickname })
        // v1 goes again with v2; v3 and v4, added while that batch was out, go together after it
        assertEquals(2, changes.count { it == AdapterUI(ALL, -1) })
    }
}
