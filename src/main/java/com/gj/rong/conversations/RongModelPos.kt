/*
 * Pairs a row with its list position and whether its latest message is usable.
 */
package com.gj.rong.conversations

import com.gj.rong.bean.RongModel

/**
 * The position can change after construction, for example once the row is inserted.
 */
class RongModelPos(val rongModel: RongModel, var position: Int, val isValidLatestMessage: Boolean)
