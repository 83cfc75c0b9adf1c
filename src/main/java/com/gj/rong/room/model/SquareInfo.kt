package com.gj.rong.room.model

/** The family square's group; detail is null when the group is gone. */
class SquareInfo(val detail: Detail?) {

    class Detail(val name: String?, val avatar: String?)
}
