// Stand-in for the Rong IM SDK (needs its cloud service): a message of a conversation.
package io.rong.imlib.model

class Message(
    var conversationType: Conversation.ConversationType,
    var targetId: String,
    var content: MessageContent?,
    var sentTime: Long = System.currentTimeMillis()
)
