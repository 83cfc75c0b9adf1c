/*
 * Supplies the RxJava schedulers: an IO pool for background work and Android's main thread for UI
 * updates.
 */
package com.efeizao.feizao.common

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object SchedulerProvider {

    fun background(): Scheduler = Schedulers.io()

    fun ui(): Scheduler = AndroidSchedulers.mainThread()
}
