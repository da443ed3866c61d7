/*
 * Reads and writes the scan table through a SqlDriver, keyed by message id. selectScansForMessage
 * returns a Query whose inner class listens on the "scan" key and runs its SQL anew each time it
 * is executed. insertScan writes a row and then notifies that same key, so those queries refresh.
 */
package com.example.mydocamann.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ScanQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 3 with !!, so the mapper order must match the scan table's
   * column order, and a NULL in any column throws.
   */
  public fun <T : Any> selectScansForMessage(message_id: Long, mapper: (
    id: Long,
    message_id: Long,
    file_path: String,
    timestamp: Long,
  ) -> T): Query<T> = SelectScansForMessageQuery(message_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Naming the lambda parameter message_id_ avoids shadowing this method's message_id argument.
   */
  public fun selectScansForMessage(message_id: Long): Query<Scan> = selectScansForMessage(message_id) { id, message_id_, file_path, timestamp ->
    Scan(
      id,
      message_id_,
      file_path,
      timestamp
    )
  }

  public fun insertScan(
    message_id: Long,
    file_path: String,
    timestamp: Long,
  ) {
    // Binds message_id, file_path and timestamp at indexes 0, 1 and 2. id is left out of the
    // column list.
    driver.execute(-2_017_477_635, """
        |INSERT INTO scan (message_id, file_path, timestamp) 
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          this.bindLong(0, message_id)
          this.bindString(1, file_path)
          this.bindLong(2, timestamp)
        }
    notifyQueries(-2_017_477_635) { emit ->
      emit("scan")
    }
  }

  private inner class SelectScansForMessageQuery<out T : Any>(
    public val message_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("scan", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("scan", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_345_248_495, """SELECT * FROM scan WHERE message_id = ?""", mapper, 1) {
      bindLong(0, message_id)
    }

    override fun toString(): String = "Scan.sq:selectScansForMessage"
  }
}
