package com.gj.rong.itembinder

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter
import com.gj.rong.R
import com.gj.rong.message.CustomUserInfoExtra
import com.gj.rong.message.CustomUserInfoMessage
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import kotlinx.android.synthetic.main.item_rong_user_info_message.view.*
import me.drakeet.multitype.MultiTypeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.guojiang.core.util.UIUtils

@RunWith(RobolectricTestRunner::class)
class UserInfoMessageItemBinderTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = UIUtils.init(app)

    /** Binds the messages as a chat screen does: the binder registered in a MultiTypeAdapter. */
    private fun bind(vararg messages: Any): RecyclerView {
        val list = RecyclerView(app)
        list.layoutManager = LinearLayoutManager(app)
        list.adapter = MultiTypeAdapter().apply {
            register(Message::class.java, UserInfoMessageItemBinder())
            items = messages.toList()
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun card(extra: CustomUserInfoExtra?) =
        Message(Conversation.ConversationType.PRIVATE, "u1", CustomUserInfoMessage(extra))

    private val girl = CustomUserInfoExtra(
        userId = "u1", gender = 2, isAuth = true, location = "X", distance = "3km", age = "20",
        infoTag = "tag", otherInfo = "other", images = (1..7).map { "p$it" })

    @Test
    fun bindShowsRowsChipsFivePhotosAndTheGirlBackground() {
        val item = bind(card(girl)).getChildAt(0)

        assertTrue(item.isVisible && item.vItem1.isVisible && item.vItem2.isVisible && item.vItem3.isVisible && item.vItem4.isVisible)
        assertTrue(item.vAuthStatus.isVisible)
        assertFalse(item.ivRealName.isVisible || item.ivPhone.isVisible)
        assertEquals(app.getString(R.string.profile_position) + "X (距离3km)", item.vItem2.text.toString())
        assertEquals(listOf("20岁", "tag", "other"), (0 until item.flInfo.childCount).map { (item.flInfo.getChildAt(it) as TextView).text.toString() })
        assertEquals(5, item.vInfoRecyclerView.adapter!!.itemCount)
        assertEquals(R.drawable.bg_talk_introduce_girl, shadowOf(item.background).createdFromResId)
    }

    @Test
    fun bindWithoutAnImageListHidesOnlyThePhotoRow() {
        val item = bind(card(CustomUserInfoExtra(userId = "u2", gender = 1, location = "X"))).getChildAt(0)

        assertTrue(item.isVisible && item.vItem2.isVisible)
        assertFalse(item.vItem4.isVisible || item.vInfoRecyclerView.isVisible)
    }

    @Test
    fun itemHidesWhenExtraIsNullOrHasNothingToShow() {
        val empty = CustomUserInfoExtra(gender = 1, hideLocation = 1, location = "X", images = emptyList())
        val list = bind(card(null), card(empty))

        assertFalse(list.getChildAt(0).isVisible)
        assertFalse(list.getChildAt(1).isVisible)
    }

    @Test
    fun tappingTheCardOrAPhotoOpensTheUserPage() {
        // What the arouter-register build plugin does in an app: register arouter-api's own routes
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        register.isAccessible = true
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$arouterapi")
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$arouterapi")
        ARouter.init(app)
        ARouter.getInstance().addRouteGroup { atlas ->
            atlas["/chat/OtherInfoActivity"] = RouteMeta.build(RouteType.ACTIVITY, Activity::class.java, "/chat/OtherInfoActivity", "chat", 0, 0)
        }
        val item = bind(card(girl)).getChildAt(0)

        item.performClick()
        assertEquals("u1", shadowOf(app).nextStartedActivity.getStringExtra("USER_ID"))
        item.vInfoRecyclerView.getChildAt(0).performClick()
        assertEquals("u1", shadowOf(app).nextStartedActivity.getStringExtra("USER_ID"))
    }
}
