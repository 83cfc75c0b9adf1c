/*
 * Keeps the list rows in one array, split into sections by three sizes: official, family, pinned,
 * and normal rows after those. Every section start is derived from the sizes. With sizes 1, 1 and
 * 2, the family section starts at 1, pinned at 2 and normal at 4. Rows must be added and removed
 * through these methods so the sizes stay in step with the array. Each row listed is also
 * registered in the shared ConversationExistChecker, and unread rows are marked in
 * ConversationHandler.
 */
package com.gj.rong.conversations.provider

import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.finder.ConversationExistChecker
import com.gj.rong.conversations.handler.ConversationHandler
import com.gj.rong.room.model.SquareInfo
import com.tencent.imsdk.v2.V2TIMConversation

/** The rows of the list, in sections: official | family (the square) | pinned | normal. */
class ConversationItems(private val handler: ConversationHandler, private val checker: ConversationExistChecker) {

    /**
     * Public, but changing it directly bypasses the section sizes and the checker.
     */
    val allItems = ArrayList<Any>()
    private var officialSize = 0
    private var familySize = 0
    private var topSize = 0

    fun officialPosition() = 0

    fun squarePosition() = officialSize

    fun topPosition() = officialSize + familySize

    fun normalPosition() = topPosition() + topSize

    /** Sets the section sizes and returns the four lists joined. */
    fun merge(
        official: List<V2TIMConversation>,
        family: List<V2TIMConversation>,
        top: List<V2TIMConversation>,
        normals: List<V2TIMConversation>
    ): List<V2TIMConversation> {
        // Only the sizes change here; allItems is filled later by update, which expects rows in
        // the same order as the joined list.
        officialSize = official.size
        familySize = family.size
        topSize = top.size
        return official + family + top + normals
    }

    /** Replaces the rows (refresh) or appends those not listed yet; registers them and their unread. */
    fun update(isRefresh: Boolean, rows: List<Any>) {
        if (isRefresh) {
            // A refresh empties both the rows and the checker, so every row in rows is treated as
            // new.
            allItems.clear()
            checker.clear()
        }
        for (row in rows) {
            // Non-row items and targets already registered are skipped, so the first row for a
            // target id wins.
            if (row !is RongModel || checker.get(row.targetId) != null) continue
            allItems.add(row)
            checker.put(row.targetId, row)
            if (row.unreadCount > 0) handler.markUnread(row.targetId)
        }
        // Every row that falls in the pinned section, as the current sizes define it, gets isTop
        // set to true.
        getTopModels().forEach { it.isTop = true }
    }

    /** Inserts a row; a pinned one or the square's grows its section. */
    fun insert(position: Int, rongModel: RongModel) {
        allItems.add(position, rongModel)
        // A pinned row counts as pinned even if it is the square. A normal row changes no size.
        if (rongModel.isTop) {
            topSize++
        } else if ("Public" == rongModel.timConversation?.groupType) {
            familySize++
        }
    }

    fun insertOfficial(position: Int, rongModel: RongModel) {
        allItems.add(position, rongModel)
        officialSize++
    }

    /** Removes the row at position, where the caller found rongModel. */
    fun remove(@Suppress("UNUSED_PARAMETER") rongModel: RongModel, position: Int) = removeAt(position)

    /** Removes the row and shrinks the section it stood in. */
    fun removeAt(position: Int) {
        allItems.removeAt(position)
        when {
            // With sizes 1, 1 and 2, position 0 shrinks official, 1 shrinks family, 2 or 3 shrinks
            // pinned, and 4 or more changes no size.
            position < officialSize -> officialSize--
            position < topPosition() -> familySize--
            position < normalPosition() -> topSize--
        }
    }

    /** Moves the row into the pinned section; returns its new position. */
    fun moveToTop(rongModel: RongModel, oldPos: Int, newPos: Int = topPosition()): Int {
        // Removing first shrinks whichever section the row left; the insert then adds one to the
        // pinned count.
        removeAt(oldPos)
        allItems.add(newPos, rongModel)
        topSize++
        return newPos
    }

    /** Moves the row to the start of the normal section; returns its new position. */
    fun moveOutOfTop(rongModel: RongModel, oldPos: Int): Int {
        removeAt(oldPos)
        // After removeAt has shrunk the pinned section, normalPosition is the first normal index,
        // so the row becomes the newest normal row.
        allItems.add(normalPosition(), rongModel)
        return normalPosition()
    }

    /**
     * Both getters cast each row and return copies, so changing the result does not change
     * allItems.
     */
    fun getTopModels() = allItems.subList(topPosition(), normalPosition()).map { it as RongModel }

    fun getNormalModels() = allItems.subList(normalPosition(), allItems.size).map { it as RongModel }

    fun getRongModels() = allItems.filterIsInstance<RongModel>()

    fun setFamilySize(size: Int) {
        familySize = size
    }

    fun clearAll() {
        allItems.clear()
        checker.clear()
        officialSize = 0
        familySize = 0
        topSize = 0
    }

    /** Keeps only the official and family rows. */
    fun clearC2C() {
        val cleared = allItems.subList(topPosition(), allItems.size)
        // The checker entries are removed before the rows, while the view still holds them.
        cleared.forEach { checker.remove((it as RongModel).targetId) }
        // Clearing the subList view removes those rows from allItems itself.
        cleared.clear()
        // The official and family sizes stay, matching the rows that remain.
        topSize = 0
    }

    /** Shows the square's name and avatar on its row. */
    fun updateSquareInfo(squareInfo: SquareInfo) {
        // A null detail, meaning the group is gone, leaves the row as it was.
        val detail = squareInfo.detail ?: return
        // Only the first row whose TIM group type is "Public" is changed, and its profile object
        // is edited in place.
        getRongModels().find { "Public" == it.timConversation?.groupType }?.userInfo?.let {
            it.nickname = detail.name
            it.headPic = detail.avatar
        }
    }
}
