package com.gj.rong.utils

import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent

object MessageUtils {

    /** The content of a Rong message; null for anything else. */
    fun getMessageContent(message: Any?): MessageContent? = (message as? Message)?.content
}
