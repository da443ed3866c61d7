/*
 * Builds the Android SQLite driver for the file app.db from AppDatabase's schema, and seeds one
 * patient row the first time that file is created.
 */
package com.example.mydocamann.data

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

fun createDriver(context: Context): SqlDriver {
    val schema = AppDatabase.Schema
    val sqlDriver = AndroidSqliteDriver(
        schema = schema,
        context = context,
        name = "app.db",
        callback = object : AndroidSqliteDriver.Callback(schema) {
            // Called only when app.db is first created. super.onCreate builds the tables from the
            // schema before the seed insert runs, which the insert needs.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // --- Seed initial record on creation ---
                val initialPatient =
                    "INSERT INTO patient (patientNumber, vorname, name, geburtsdatum, email, isDefault, isVerified, uid) VALUES (0, 'Praxisnachrichten -', '-', '01.01.1970', 'system@invalid.com', 2, 1, 'system-uid');"
                db.execSQL(initialPatient)
            }
        }
    )

    return sqlDriver
}
