/*
 * Lets a caller subscribe with only the callbacks it needs.
 */
package com.gj.basemodule.rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** An Observer that does nothing; override what is needed. */
open class SimpleObserver<T : Any> : Observer<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
    }

    /**
     * Errors that reach this observer are dropped unless a subclass overrides onError.
     */
    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
