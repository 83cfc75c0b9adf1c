package com.gj.rong.message

/**
 * What the user-info card shows. gender: 1 boy, 2 girl; realNameStatus 1 and hideLocation 1 mean
 * verified and hidden.
 */
class CustomUserInfoExtra(
    var userId: String? = null,
    var gender: Int = 0,
    var isAuth: Boolean = false,
    var realNameStatus: Int = 0,
    var isPhoneAuth: Boolean = false,
    var hideLocation: Int = 0,
    var location: String? = null,
    var distance: String? = null,
    var age: String? = null,
    var infoTag: String? = null,
    var otherInfo: String? = null,
    var images: List<String>? = null
)
