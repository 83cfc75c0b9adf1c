/*
 * Shows each photo url of the user-info card in a list row, loaded with Glide. Every row calls the
 * same click action when tapped.
 */
package com.gj.rong.itembinder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gj.rong.R
import me.drakeet.multitype.ItemViewBinder

/** A photo of the user-info card, by its url; a tap calls click. */
class OtherUserInfoImgBinder(private val click: () -> Unit) :
    ItemViewBinder<String, OtherUserInfoImgBinder.Holder>() {

    /**
     * The inflated layout's root must be an ImageView; the cast fails otherwise.
     */
    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.item_other_user_info_img, parent, false) as ImageView)

    override fun onBindViewHolder(holder: Holder, url: String) {
        /**
         * Glide ties the load to the view, so a reused holder gets the new url's image.
         */
        Glide.with(holder.imageView).load(url).into(holder.imageView)
        /**
         * The click action receives no url, so every photo triggers the same action.
         */
        holder.imageView.setOnClickListener { click() }
    }
}
