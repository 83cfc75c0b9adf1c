package com.gj.rong.rx

import com.gj.basemodule.rx.SimpleObserver
import tv.guojiang.core.log.LogUtils

/** An Observer that logs its error; override what is needed. */
open class BaseObserver<T : Any> : SimpleObserver<T>() {

    override fun onError(e: Throwable) {
        LogUtils.warn("BaseObserver", "onError: $e")
    }
}
