package com.gj.rong.conversations

import com.gj.rong.bean.RongModel

/** The loaded rows, those whose profiles are to be loaded, and the square's row if loaded. */
class ConversationsLoadResult(val conversations: List<Any>, val rongModels: List<RongModel>, val squarePos: RongModelPos?)
