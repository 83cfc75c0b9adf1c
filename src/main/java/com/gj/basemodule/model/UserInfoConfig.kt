/*
 * Keeps the signed-in user's settings in one eagerly built shared instance.
 */
package com.gj.basemodule.model

class UserInfoConfig private constructor() {

    /** The id of the user's family group; "" for none. */
    var fid = ""

    /**
     * Built once when the class loads; every caller shares the same fid.
     */
    companion object {
        private val instance = UserInfoConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
