/*
 * Extension members on the AppDatabase class reference that return the shared Schema object and
 * build a new database over a given driver.
 */
@file:JvmName("AppDatabaseImplKt")

package com.example.mydocamann.data.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.mydocamann.data.AppDatabase
import kotlin.Unit
import kotlin.reflect.KClass

internal val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = AppDatabaseImpl.Schema

/**
 * Each call creates a separate instance; nothing is cached here.
 */
internal fun KClass<AppDatabase>.newInstance(driver: SqlDriver): AppDatabase =
    AppDatabaseImpl(driver)
