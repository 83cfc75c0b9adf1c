// Stand-in for the Rong IM SDK (needs its cloud service): a conversation as the in-memory store keeps it.
package io.rong.imlib.model

class Conversation(var conversationType: ConversationType, var targetId: String) {
    var sentTime = 0L
    var receivedTime = 0L
    var latestMessage: MessageContent? = null
    var unreadMessageCount = 0
    var isTop = false

    /**
     * Only three types are defined here, while the SDK's enum has more, such as DISCUSSION and
     * CHATROOM.
     */
    enum class ConversationType { PRIVATE, GROUP, SYSTEM }
}
