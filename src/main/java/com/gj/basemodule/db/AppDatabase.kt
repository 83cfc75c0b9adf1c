/*
 * Opens the app's SQLite database, version 1, and creates the gift_message table when the file is
 * first made. One helper instance is cached, and the GiftMessageDao it hands out runs its queries
 * through that helper.
 */
package com.gj.basemodule.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import tv.guojiang.core.util.UIUtils

/** The app's database: one table, the gift messages of the chats. */
class AppDatabase private constructor(private val context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // id is assigned automatically, and targetId must be given for every row.
        db.execSQL("CREATE TABLE gift_message (id INTEGER PRIMARY KEY AUTOINCREMENT, targetId TEXT NOT NULL, content TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun giftMessageDao() = GiftMessageDao(this)

    companion object {
        // The cached helper, replaced when UIUtils reports a different context.
        private var instance: AppDatabase? = null

        /** The database of the context UIUtils was last given. */
        @Synchronized
        @JvmStatic
        fun getAppDataBase(): AppDatabase = instance?.takeIf { it.context === UIUtils.getContext() }
            ?: AppDatabase(UIUtils.getContext()).also { instance = it }
    }
}
