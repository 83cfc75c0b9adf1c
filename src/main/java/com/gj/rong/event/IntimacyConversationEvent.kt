/*
 * Carries TIM conversations, plus an ignore flag, as an event.
 */
package com.gj.rong.event

import com.tencent.imsdk.v2.V2TIMConversation

class IntimacyConversationEvent(val conversations: List<V2TIMConversation>, val isIgnore: Boolean)
