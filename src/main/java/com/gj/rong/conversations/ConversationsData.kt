/*
 * Carries a batch of rows to show, plus whether they replace the list.
 */
package com.gj.rong.conversations

class ConversationsData(val items: List<Any>, val isRefresh: Boolean)
