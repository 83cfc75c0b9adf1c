/*
 * Carries app-wide events through one shared subject, so any sender reaches every current
 * subscriber of the matching type.
 */
package com.gj.basemodule.common

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An app-wide event bus: send an event, receive those of a type with toObservable. */
class RxBus private constructor() {

    /**
     * A PublishSubject replays nothing, so subscribers only get events sent after they subscribe,
     * and toSerialized lets several threads call send.
     */
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = bus.onNext(event)

    /**
     * ofType drops events of other classes and casts the rest to type.
     */
    fun <T> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
