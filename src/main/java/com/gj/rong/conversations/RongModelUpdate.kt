/*
 * Pairs a row with whether only its unread count changed.
 */
package com.gj.rong.conversations

import com.gj.rong.bean.RongModel

class RongModelUpdate(val rongModel: RongModel, val isOnlyUnreadChanged: Boolean)
