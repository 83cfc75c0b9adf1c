package com.gj.rong.conversations

/** A failed IM call; tip is what the user is shown. */
class RongConversationException(val tip: String) : Exception(tip)
