package tv.guojiang.core.log

import android.util.Log

object LogUtils {

    fun info(tag: String, msg: String) = Log.i(tag, msg)

    fun debug(tag: String, msg: String) = Log.d(tag, msg)

    fun warn(tag: String, msg: String) = Log.w(tag, msg)

    fun verbose(tag: String, msg: String) = Log.v(tag, msg)

    /** Logged whatever the build; force is kept for callers that ask for it. */
    fun infoForce(tag: String, msg: String, @Suppress("UNUSED_PARAMETER") force: Boolean) = Log.i(tag, msg)
}
