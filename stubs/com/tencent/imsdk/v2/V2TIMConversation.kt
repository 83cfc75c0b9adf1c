// Stand-in for the Tencent IM V2 SDK (needs its cloud service): the conversation, profile and group records.
package com.tencent.imsdk.v2

/** A C2C conversation with a user (id is the userID), or a group's (id is the groupID). */
class V2TIMConversation(val type: Int, id: String, var orderKey: Long = 0, var unreadCount: Int = 0, val groupType: String? = null) {
    val userID = if (type == V2TIM_C2C) id else ""
    val groupID = if (type == V2TIM_GROUP) id else ""
    val conversationID = (if (type == V2TIM_C2C) "c2c_" else "group_") + id

    companion object {
        const val V2TIM_C2C = 1
        const val V2TIM_GROUP = 2
    }
}

class V2TIMConversationResult(val conversationList: List<V2TIMConversation>?, val isFinished: Boolean, val nextSeq: Long)

class V2TIMUserFullInfo(val userID: String, val nickName: String?, val faceUrl: String?)

class V2TIMGroupInfo(val groupID: String, val groupName: String?, val faceUrl: String?)

class V2TIMGroupInfoResult(val resultCode: Int, val groupInfo: V2TIMGroupInfo?)
