/*
 * Holds one process-wide AppDatabase. initialize must run before database is read, or the read
 * throws, and later initialize calls keep the first instance.
 */
package com.example.mydocamann.data

import android.content.Context

object DatabaseManager {
    private var databaseInstance: AppDatabase? = null

    fun initialize(context: Context) {
        if (databaseInstance == null) {
            val driver = createDriver(context)
            databaseInstance = AppDatabase(driver)
        }
    }

    val database: AppDatabase
        get() = databaseInstance
            ?: throw UninitializedPropertyAccessException("lateinit property database has not been initialized")
}
