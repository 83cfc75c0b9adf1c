/*
 * Runs gift_message queries through the AppDatabase helper, each as a deferred Completable.
 */
package com.gj.basemodule.db

import io.reactivex.Completable

class GiftMessageDao(private val database: AppDatabase) {

    /**
     * Nothing is deleted until the Completable is subscribed, and the writable database is opened
     * on the subscribing thread.
     */
    fun deleteByTargetId(targetId: String): Completable = Completable.fromAction {
        database.writableDatabase.delete("gift_message", "targetId = ?", arrayOf(targetId))
    }
}
