/*
 * Declares the SQLDelight database as one Transacter that exposes message, patient and scan query
 * objects, with a companion that builds it from a driver and hands out its schema.
 */
package com.example.mydocamann.data

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.mydocamann.data.app.newInstance
import com.example.mydocamann.data.app.schema

interface AppDatabase : Transacter {
    val messageQueries: MessageQueries
    val patientQueries: PatientQueries
    val scanQueries: ScanQueries

    companion object {
        operator fun invoke(driver: SqlDriver): AppDatabase =
            AppDatabase::class.newInstance(driver)

        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AppDatabase::class.schema

    }
}
