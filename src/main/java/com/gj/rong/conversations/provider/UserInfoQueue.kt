/*
 * Hands rows waiting for profiles to block in batches, with only one batch in flight at a time.
 */
package com.gj.rong.conversations.provider

import com.gj.rong.bean.RongModel

/**
 * Rows waiting for their profiles, handed to block one batch at a time: the next batch goes once onUpdated tells that
 * the one before succeeded. A failed batch waits to go again with the next row added.
 */
class UserInfoQueue(private val block: (List<RongModel>) -> Unit) {

    private val waiting = ArrayList<RongModel>()
    /**
     * True from the moment a batch is handed to block until onUpdated is called.
     */
    private var isUpdating = false

    fun add(rongModel: RongModel) {
        waiting.add(rongModel)
        next()
    }

    fun onUpdated(isSuccess: Boolean, rongModels: List<RongModel>) {
        isUpdating = false
        // Failed rows go back ahead of any rows added since, and they wait for the next add before
        // being sent again.
        if (isSuccess) next() else waiting.addAll(0, rongModels)
    }

    fun clear() {
        waiting.clear()
        // Resetting the flag lets the next add start a new batch at once.
        isUpdating = false
    }

    private fun next() {
        // Adding A sends [A]. Adding B while [A] is in flight leaves B waiting. A successful
        // onUpdated then sends [B].
        if (isUpdating || waiting.isEmpty()) return
        isUpdating = true
        // Copies the waiting rows before clearing, so the batch passed to block doesn't change.
        val batch = ArrayList(waiting)
        waiting.clear()
        block(batch)
    }
}
