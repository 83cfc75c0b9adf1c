/*
 * Holds a chat user's profile, filled either from a loaded profile or as a placeholder.
 */
package com.gj.basemodule.db.model

/** A user's profile as a chat row shows it; needRefresh marks a placeholder still to be loaded. */
class IMUserInfo(
    var uid: String? = null,
    var nickname: String? = null,
    var headPic: String? = null,
    var needRefresh: Boolean = false
) {
    /**
     * These three are not constructor parameters, so new profiles start with null, 0 and false.
     */
    var remark: String? = null
    var intimacyLevel = 0
    var isMutualFollow = false
}
