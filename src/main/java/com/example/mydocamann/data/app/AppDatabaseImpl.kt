/*
 * Provides the SQLDelight database over one SqlDriver: the message, patient and scan query objects
 * share that driver, and TransacterImpl runs transactions on it. The nested Schema creates all
 * three tables for version 2. On upgrade it runs the matching AfterVersion callbacks in order, but
 * the version steps between callbacks execute no SQL of their own.
 */
package com.example.mydocamann.data.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.mydocamann.data.AppDatabase
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.data.ScanQueries

internal class AppDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), AppDatabase {
  override val messageQueries: MessageQueries = MessageQueries(driver)

  override val patientQueries: PatientQueries = PatientQueries(driver)

  override val scanQueries: ScanQueries = ScanQueries(driver)

  /**
   * Reports version 2, so any database created or migrated through this schema is treated as
   * version 2.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 2

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The timestamp default is Unix seconds times 1000, giving milliseconds. patientId points at
      // patient.patientNumber, not patient.id. When SQLite foreign keys are enabled, changing a
      // patientNumber cascades into its messages, and a patient that still has messages cannot be
      // deleted.
      driver.execute(null, """
          |CREATE TABLE Message (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    patientId INTEGER NOT NULL,
          |    typ TEXT NOT NULL,
          |    text TEXT NOT NULL,
          |    uid TEXT NOT NULL,
          |    ruid TEXT DEFAULT "",
          |    direction INTEGER DEFAULT 0,   -- 0 = OUT, 1 = IN
          |    timestamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),
          |    erfolgreichGesendet INTEGER NOT NULL DEFAULT 0, -- 0=new, 1=read(IN)/sent(OUT), 2=acked by server(OUT), 3=favorite
          |    FOREIGN KEY(patientId) REFERENCES patient(patientNumber)  ON UPDATE CASCADE
          |        ON DELETE RESTRICT
          |)
          """.trimMargin(), 0)
      // patientNumber is UNIQUE, which the Message foreign key needs because it references this
      // column.
      driver.execute(null, """
          |CREATE TABLE patient (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    patientNumber INTEGER NOT NULL UNIQUE,
          |    vorname TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    geburtsdatum TEXT NOT NULL,
          |    email TEXT NOT NULL,
          |    isDefault INTEGER NOT NULL DEFAULT 0,
          |    isVerified INTEGER NOT NULL DEFAULT 0,
          |    uid TEXT
          |)
          """.trimMargin(), 0)
      // message_id has no foreign key, so scan rows are not checked against Message.
      driver.execute(null, """
          |CREATE TABLE scan (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    message_id INTEGER NOT NULL,
          |    file_path TEXT NOT NULL,
          |    timestamp INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> = QueryResult.Unit

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Example: oldVersion 1, newVersion 2, callbacks after 1 and 3. Only afterVersion 1 lies in
      // 1 until 2, so one step runs from 1 to 2, then that callback's block runs, and lastVersion
      // becomes 2.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }.sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the remaining range when no callback reached newVersion.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }
  }
}
