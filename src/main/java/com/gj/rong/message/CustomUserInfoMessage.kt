package com.gj.rong.message

import io.rong.imlib.model.MessageContent

/** The user-info card sent into a chat. */
class CustomUserInfoMessage(var extra: CustomUserInfoExtra? = null) : MessageContent()
