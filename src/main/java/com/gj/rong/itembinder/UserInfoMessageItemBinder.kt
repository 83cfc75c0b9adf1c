/*
 * Draws a chat message that carries a user's profile as a card in a multitype RecyclerView list.
 * onCreateViewHolder inflates the card and wraps it in Holder, and onBindViewHolder hands each
 * item to Holder.bind. When the content is a CustomUserInfoMessage with an extra, bind fills up to
 * four rows: verification badges, location, info chips and an image strip. The extra is kept in
 * the holder so the card click opens the profile of the user last bound, and the same click lambda
 * is handed to the image binder. Whether any row is visible decides whether the whole item shows.
 */
package com.gj.rong.itembinder

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.gj.rong.R
import com.gj.rong.message.CustomUserInfoExtra
import com.gj.rong.message.CustomUserInfoMessage
import com.gj.rong.utils.MessageUtils
import com.google.android.flexbox.FlexboxLayout
import com.scwang.smart.refresh.layout.util.SmartUtil

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_rong_user_info_message.*

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

import tv.guojiang.core.util.UIUtils

/**
 * Items are typed Any, and the content type is checked inside bind.
 */
class UserInfoMessageItemBinder : ItemViewBinder<Any, UserInfoMessageItemBinder.Holder>() {
    class Holder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Set only when a bound message carries an extra. Until then it stays uninitialized, which
         * clickEvent checks before reading it.
         */
        private lateinit var userInfoExtra: CustomUserInfoExtra

        /**
         * Ends with Unit so the lambda is () -> Unit, the form passed to OtherUserInfoImgBinder.
         */
        private val clickEvent = {
            if (this@Holder::userInfoExtra.isInitialized) {
                // Opens the profile route with the bound user's id, and does nothing before the
                // first bind with an extra.
                ARouter.getInstance().build("/chat/OtherInfoActivity")
                    .withString("USER_ID", userInfoExtra.userId)
                    .navigation()
            }
            Unit
        }

        init {
            // The listener is set once per holder, but it reads userInfoExtra at click time, so a
            // recycled holder opens whichever user was bound last.
            containerView.setOnClickListener {
                clickEvent.invoke()
            }
        }


        @SuppressLint("SetTextI18n")
        fun bind(message: Any) {
            val content = MessageUtils.getMessageContent(message)
            // Any other content returns without touching the views, so the card keeps what it
            // showed from its previous bind.
            if (content is CustomUserInfoMessage) {

                content.extra?.let {

                    userInfoExtra = it

                    // Only gender 2 picks the girl indicator. Every other value, including 1 and
                    // 0, picks the boy one.
                    val resId = if (userInfoExtra.gender == 2) {
                        R.drawable.icon_talk_other_info_indicator_girl
                    } else {
                        R.drawable.icon_talk_other_info_indicator_boy
                    }

                    val drawable: Drawable? = ResourcesCompat.getDrawable(UIUtils.getResources(), resId, null)
                    drawable?.let {
                        val offsetFor1px = SmartUtil.dp2px(1f)
                        // The bounds are shifted down by SmartUtil.dp2px(1f) while the height stays the
                        // same.
                        // setCompoundDrawables draws nothing without bounds.
                        it.setBounds(
                            0, offsetFor1px,
                            it.minimumWidth, it.minimumHeight + offsetFor1px
                        )
                    }

                    // One Drawable instance serves all four rows, so the bounds set above apply to
                    // each. If the resource can't be loaded, the drawable is null and the left
                    // icons are cleared.
                    vItem1.setCompoundDrawables(drawable, null, null, null)
                    vItem2.setCompoundDrawables(drawable, null, null, null)
                    vItem3.setCompoundDrawables(drawable, null, null, null)
                    vItem4.setCompoundDrawables(drawable, null, null, null)

                    Log.d("TAG", "bind: ------userInfoExtra.isAuth-------" + userInfoExtra.isAuth)
                    vAuthStatus.isVisible = userInfoExtra.isAuth
                    ivRealName.isVisible = userInfoExtra.realNameStatus == 1
                    ivPhone.isVisible = userInfoExtra.isPhoneAuth

                    // Row 1 shows when at least one badge shows. For example, phone auth alone
                    // shows the row with only ivPhone visible.
                    val isVisible =
                        (userInfoExtra.isPhoneAuth || userInfoExtra.realNameStatus == 1 || userInfoExtra.isAuth)
                    vItem1.isVisible = isVisible

                    // A hideLocation of 1 hides row 2 whatever location holds.
                    if (userInfoExtra.hideLocation != 1) {
                        val position = userInfoExtra.location
                        // For example, location "X" with distance "3km" gives "X (距离3km)".
                        // Location "X" with an empty distance gives just "X".
                        val distance =
                            if (userInfoExtra.distance.isNullOrEmpty()) "" else " (距离${userInfoExtra.distance})"
                        val item = "$position$distance"
                        if ("" != item) {
                            vItem2.visibility = View.VISIBLE
                            vItem2.text =
                                UIUtils.getString(R.string.profile_position) + item
                        } else {
                            vItem2.visibility = View.GONE
                        }
                    } else {
                        vItem2.visibility = View.GONE
                    }

                    // Chips keep this order: age, then infoTag, then otherInfo. An age of "25"
                    // becomes "25岁".
                    val list = mutableListOf<String>()
                    if (!userInfoExtra.age.isNullOrEmpty()) {
                        list.add("${userInfoExtra.age}岁")
                    }
                    if (!userInfoExtra.infoTag.isNullOrEmpty()) {
                        list.add(userInfoExtra.infoTag.toString())
                    }
                    if (!userInfoExtra.otherInfo.isNullOrEmpty()) {
                        list.add(userInfoExtra.otherInfo!!)
                    }

                    if (list.isEmpty()) {
                        vItem3.visibility = View.GONE
                        flInfo.visibility = View.GONE
                    } else {
                        vItem3.visibility = View.VISIBLE
                        flInfo.visibility = View.VISIBLE
                        // Recycled holders still hold the chips from their last bind. Without this
                        // removal the chips would pile up.
                        flInfo.removeAllViews()
                        // Chip styling uses a different test from the indicator. Gender 1 gets the
                        // male colors and every other value gets the female ones, so gender 0
                        // shows the boy indicator with female chips.
                        val bg = if (userInfoExtra.gender == 1) {
                            R.drawable.bg_user_male1
                        } else {
                            R.drawable.bg_user_female1
                        }
                        val color = if (userInfoExtra.gender == 1) {
                            R.color.color_8a84ff
                        } else {
                            R.color.color_ff88d8
                        }
                        list.forEach { info ->
                            val textView = LayoutInflater.from(itemView.context)
                                .inflate(R.layout.item_info_info, null) as TextView
                            textView.text = info
                            textView.setTextColor(textView.resources.getColor(color))
                            textView.setBackgroundResource(bg)
                            // A 5dp right margin spaces the chips along the flex row.
                            val marginRight = SmartUtil.dp2px(5f)
                            val layoutParams = FlexboxLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            layoutParams.setMargins(
                                0, 0,
                                marginRight, 0
                            )
                            flInfo.addView(textView, layoutParams)
                        }
                    }

                    // Other gender values get no background, as a newly inflated card has.
                    when (userInfoExtra.gender) {
                        1 -> containerView.setBackgroundResource(R.drawable.bg_talk_introduce_boy)
                        2 -> containerView.setBackgroundResource(R.drawable.bg_talk_introduce_girl)
                        else -> containerView.background = null
                    }


                    //端上默认展示5个，所以需要手动截取一下
                    val filterList = ArrayList<String>()
                    // A null or empty image list hides row 4.
                    val originList = userInfoExtra.images.orEmpty()
                    // At most five images are kept. A list of 4 is copied whole, while a list of 7
                    // keeps indices 0 to 4.
                    if (originList.size <= 4) {
                        filterList.addAll(originList)
                    } else {
                        for (i in 0..4) {
                            filterList.add(originList[i])
                        }
                    }

                    if (filterList.isEmpty()) {
                        vItem4.visibility = View.GONE
                        vInfoRecyclerView.visibility = View.GONE
                    } else {
                        vItem4.visibility = View.VISIBLE
                        vInfoRecyclerView.visibility = View.VISIBLE
                        // A new adapter is built on each bind, so images from an earlier user
                        // never carry over.
                        vInfoRecyclerView.adapter = MultiTypeAdapter().apply {
                            register(String::class.java, OtherUserInfoImgBinder(clickEvent))
                            items = filterList
                        }

                    }
                } ?: listOf(vItem1, vItem2, vItem3, vItem4).forEach { it.isGone = true }
                // All four rows are set above, so the item is hidden only when none of them is
                // visible. A null extra hides all four, so the item hides.
                itemView.isVisible =
                    !vItem1.isGone
                            || !vItem2.isGone
                            || !vItem3.isGone
                            || !vItem4.isGone
            }
        }

        /**
         * Returns null for null or empty info. If color is given, info is wrapped in the color
         * format string, using the raw color when formatColor yields null. Then, if formatRes is
         * given, that result is wrapped again in the format resource.
         */
        private fun handleOtherInfo(
            info: String?,
            formatRes: Int? = null,
            color: String? = null
        ): String? {
            var otherInfo = info
            if (!otherInfo.isNullOrEmpty()) {
                var colorStr = color?.let {
                    UIUtils.formatColor(it)
                } ?: color
                // The test is on color rather than colorStr, so a given color always wraps the
                // text even if formatting it failed.
                if (color != null) {
                    val colorFormat = UIUtils.getString(R.string.user_info_location_color_wrap)
                    otherInfo = String.format(colorFormat, colorStr, info)
                }
                formatRes?.let {
                    val format = UIUtils.getString(it)
                    otherInfo = String.format(format, otherInfo)
                }
            } else {
                otherInfo = null
            }
            return otherInfo
        }
    }

    override fun onBindViewHolder(holder: Holder, message: Any) {
        holder.bind(message)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder {
        // attachToRoot is false because the RecyclerView attaches the view itself. Passing parent
        // still lets the root's layout params resolve.
        val root =
            inflater.inflate(R.layout.item_rong_user_info_message, parent, false)
        return Holder(root)
    }

}
