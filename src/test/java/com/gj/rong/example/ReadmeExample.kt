package com.gj.rong.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.provider.ConversationListProvider
import com.gj.rong.itembinder.UserInfoMessageItemBinder
import com.gj.rong.message.CustomUserInfoExtra
import com.gj.rong.message.CustomUserInfoMessage
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_C2C
import com.tencent.imsdk.v2.V2TIMConversation.Companion.V2TIM_GROUP
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation.ConversationType.PRIVATE
import io.rong.imlib.model.Message
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.guojiang.core.util.UIUtils
import java.io.FileOutputStream

/** README's example: the host app's part, under Robolectric. Run it with `mvn -q test -Dtest=ReadmeExample`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadmeExample {

    private var rows: List<Any> = emptyList()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        UIUtils.init(app)
        ARouter.init(app)

        // What the two IM services would hold: an official chat, the family group, Amy pinned in Rong, and others
        val tim = V2TIMManager.getInstance()
        UserInfoConfig.getInstance().fid = "f1"
        tim.conversationManager.conversations += listOf(
            V2TIMConversation(V2TIM_C2C, "10000", 50), V2TIMConversation(V2TIM_GROUP, "f1", 40, groupType = "Public"),
            V2TIMConversation(V2TIM_C2C, "amy", 10), V2TIMConversation(V2TIM_C2C, "bob", 30, unreadCount = 2),
            V2TIMConversation(V2TIM_C2C, "cat", 20))
        tim.groupManager.groups["f1"] = V2TIMGroupInfo("f1", "Family square", "square.png")
        for ((id, name) in listOf("10000" to "Official", "amy" to "Amy", "bob" to "Bob", "cat" to "Cat", "dan" to "Dan")) {
            tim.users[id] = V2TIMUserFullInfo(id, name, "$id.png")
        }
        RongIMClient.getInstance().setConversationToTop(PRIVATE, "amy", true, null)

        val provider = ConversationListProvider()
        provider.itemsChange = { rows = it.items }
        provider.adapterDataChange = { println("  adapter: $it") }

        provider.load(true)
        show("load(true)")
        val message = Message(PRIVATE, "dan", CustomUserInfoMessage())
        RongIMClient.getInstance().receive(message)
        println("handleNewMsg: unread " + provider.handleNewMsg(message))
        show("after Dan's message")

        val card = CustomUserInfoExtra("dan", gender = 2, isAuth = true, realNameStatus = 1, location = "Hangzhou",
            distance = "3km", age = "24", infoTag = "Photography", otherInfo = "Cat person", images = listOf("a.jpg", "b.jpg"))
        val list = RecyclerView(app)
        list.layoutManager = LinearLayoutManager(app)
        list.adapter = MultiTypeAdapter().apply {
            register(Message::class.java, UserInfoMessageItemBinder())
            items = listOf(Message(PRIVATE, "dan", CustomUserInfoMessage(card)))
        }
        list.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 200)
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        list.draw(Canvas(bitmap).apply { drawColor(Color.WHITE) })
        FileOutputStream("target/user-info-card.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("card: target/user-info-card.png")
    }

    /** Lets the IM answers and the io work come through, then prints the rows. */
    private fun show(step: String) {
        repeat(20) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("$step:")
        for (row in rows.map { it as RongModel }) {
            println("  %-6s %-14s unread %d%s".format(row.targetId, row.userInfo?.nickname, row.unreadCount, if (row.isTop) "  pinned" else ""))
        }
    }
}
