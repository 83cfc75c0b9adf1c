package com.efeizao.feizao.event

/** Sent when pinning or unpinning a conversation ends; isSuccess false when it failed. */
class SetTopEvent(val isSuccess: Boolean)
