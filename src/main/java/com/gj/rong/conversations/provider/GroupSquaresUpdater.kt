/*
 * Loads the family square's name and avatar from TIM's info for the group in UserInfoConfig.fid.
 * It also keeps the square row's last profile, which is later passed to loadUserInfos so the
 * square row keeps its profile on reload.
 */
package com.gj.rong.conversations.provider

import com.gj.basemodule.db.model.IMUserInfo
import com.gj.basemodule.model.UserInfoConfig
import com.gj.rong.room.model.SquareInfo
import com.gj.rong.room.timCall
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMManager
import io.reactivex.Observable

/** The family square's info, from TIM's info of the family group. */
class GroupSquaresUpdater {

    /**
     * Set only through setUserInfo; it stays null until then.
     */
    private var squareInfo: IMUserInfo? = null

    /** The square's name and avatar; detail is null when the group is gone. */
    fun loadSquareInfo(): Observable<SquareInfo> = timCall<List<V2TIMGroupInfoResult>> {
        // Asks TIM for the one group in fid, even when fid is "".
        V2TIMManager.getInstance().groupManager.getGroupsInfo(listOf(UserInfoConfig.getInstance().fid), it)
    }.map { results ->
        val group = results.firstOrNull()?.takeIf { it.resultCode == 0 }?.groupInfo
        SquareInfo(group?.let { SquareInfo.Detail(it.groupName, it.faceUrl) })
    }

    /** Keeps the square row's info for the next load. */
    fun setUserInfo(userInfo: IMUserInfo) {
        squareInfo = userInfo
    }

    fun getSquareInfo() = squareInfo
}
