/*
 * Reads and writes rows of the Message table through a SqlDriver. Each row-reading query has two
 * forms: a generic one that hands the nine columns, read by position, to a caller's mapper, and an
 * overload that builds a Message from them. Those queries return Query objects that listen on the
 * "Message" table. Every write runs its SQL on the driver and then calls notifyQueries with
 * "Message", so active queries re-run. The erfolgreichGesendet column holds a status number: 0
 * after insert unless the caller passes another value, and 1, 2 or 3 set by the update methods.
 */
package com.example.mydocamann.data

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies notifyQueries and transaction support on the same driver that every
 * query here uses.
 */
public class MessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 8 must match the column order that SELECT * returns. Each getter followed
   * by !! throws if that column is NULL. Only ruid (5) and direction (6) may be null.
   */
  public fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * The lambda names its first value id_ so it does not shadow the id parameter.
   */
  public fun selectById(id: Long): Query<Message> = selectById(id) { id_, patientId, typ, text,
      uid, ruid, direction, timestamp, erfolgreichGesendet ->
    Message(
      id_,
      patientId,
      typ,
      text,
      uid,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * The SQL only filters on uid and sets no limit, so the result is read as a list or as one row
   * depending on what the caller expects.
   */
  public fun <T : Any> selectByUid(uid: String, mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = SelectByUidQuery(uid) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectByUid(uid: String): Query<Message> = selectByUid(uid) { id, patientId, typ,
      text, uid_, ruid, direction, timestamp, erfolgreichGesendet ->
    Message(
      id,
      patientId,
      typ,
      text,
      uid_,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * This query takes no parameters, so it is built straight from the Query factory with the table
   * list "Message" rather than through an inner class. Rows come newest first by timestamp.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = Query(322613932, arrayOf("Message"), driver, "Message.sq", "selectAll", "SELECT * FROM Message ORDER BY timestamp DESC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectAll(): Query<Message> = selectAll { id, patientId, typ, text, uid, ruid,
      direction, timestamp, erfolgreichGesendet ->
    Message(
      id,
      patientId,
      typ,
      text,
      uid,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * Returns every message of one patient in both directions, newest first.
   */
  public fun <T : Any> selectAllByPatient(patientId: Long, mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = SelectAllByPatientQuery(patientId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectAllByPatient(patientId: Long): Query<Message> = selectAllByPatient(patientId) {
      id, patientId_, typ, text, uid, ruid, direction, timestamp, erfolgreichGesendet ->
    Message(
      id,
      patientId_,
      typ,
      text,
      uid,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * Filters on direction = 1. Rows whose direction is NULL match neither this query nor the
   * direction = 0 one.
   */
  public fun <T : Any> selectAllInByPatient(patientId: Long, mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = SelectAllInByPatientQuery(patientId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectAllInByPatient(patientId: Long): Query<Message> = selectAllInByPatient(patientId)
      { id, patientId_, typ, text, uid, ruid, direction, timestamp, erfolgreichGesendet ->
    Message(
      id,
      patientId_,
      typ,
      text,
      uid,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * Same as selectAllInByPatient, but it keeps only rows with direction = 0.
   */
  public fun <T : Any> selectAllOutByPatient(patientId: Long, mapper: (
    id: Long,
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) -> T): Query<T> = SelectAllOutByPatientQuery(patientId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectAllOutByPatient(patientId: Long): Query<Message> =
      selectAllOutByPatient(patientId) { id, patientId_, typ, text, uid, ruid, direction, timestamp,
      erfolgreichGesendet ->
    Message(
      id,
      patientId_,
      typ,
      text,
      uid,
      ruid,
      direction,
      timestamp,
      erfolgreichGesendet
    )
  }

  /**
   * This query has no table list, so it never re-runs on change. last_insert_rowid is per
   * connection, so it must run on the same connection right after insert, for example inside one
   * transaction.
   */
  public fun lastInsertId(): ExecutableQuery<Long> = Query(453293411, driver, "Message.sq",
      "lastInsertId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Unread means incoming (direction = 1) with status 0. DISTINCT plus ORDER BY gives each patient
   * once, ascending. For example, rows for patients 5, 2, 5 yield [2, 5].
   */
  public fun getUnreadPatientIds(): Query<Long> = Query(1278047455, arrayOf("Message"), driver,
      "Message.sq", "getUnreadPatientIds",
      "SELECT DISTINCT patientId FROM Message WHERE erfolgreichGesendet = 0 AND direction = 1 ORDER BY patientId") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * COUNT(*) always returns exactly one row, so the value is 0 rather than empty when nothing
   * matches.
   */
  public fun countUnreadMessages(): Query<Long> = Query(-2124872719, arrayOf("Message"), driver,
      "Message.sq", "countUnreadMessages",
      "SELECT COUNT(*) FROM Message WHERE erfolgreichGesendet = 0 AND direction = 1") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * id is not in the column list, so the database assigns it; read it back through lastInsertId.
   */
  public fun insert(
    patientId: Long,
    typ: String,
    text: String,
    uid: String,
    ruid: String?,
    direction: Long?,
    timestamp: Long,
    erfolgreichGesendet: Long,
  ) {
    // The trailing 8 is the number of bound parameters; the integer identifier lets the driver
    // reuse the prepared statement.
    driver.execute(-1580047246,
        "INSERT INTO Message (patientId, typ, text, uid, ruid, direction, timestamp, erfolgreichGesendet) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        8) {
      // Bind indexes are zero-based and follow the order of the placeholders in the VALUES list.
      bindLong(0, patientId)
      bindString(1, typ)
      bindString(2, text)
      bindString(3, uid)
      // ruid and direction are nullable; passing null binds SQL NULL.
      bindString(4, ruid)
      bindLong(5, direction)
      bindLong(6, timestamp)
      bindLong(7, erfolgreichGesendet)
    }
    // Listeners are notified only after the statement has run, so re-run queries see the new row.
    notifyQueries(-1580047246) { emit ->
      emit("Message")
    }
  }

  /**
   * createArguments builds one placeholder per element. For ids [4, 7] the SQL becomes "IN (?,
   * ?)", binding 4 at index 0 and 7 at index 1.
   */
  public fun delete(id: Collection<Long>) {
    val idIndexes = createArguments(count = id.size)
    // The identifier is null because the SQL text changes with the list size, so no single cached
    // statement fits.
    driver.execute(null, "DELETE FROM Message WHERE id IN $idIndexes", id.size) {
          id.forEachIndexed { index, id_ ->
              bindLong(index, id_)
          }
      }
    notifyQueries(-1731713180) { emit ->
      emit("Message")
    }
  }

  /**
   * The first parameter is the new value and patientId_ is the one matched. updatePatientId(9, 3)
   * moves all messages of patient 3 to patient 9.
   */
  public fun updatePatientId(patientId: Long, patientId_: Long) {
    driver.execute(-514441570, "UPDATE Message SET patientId = ? WHERE patientId = ?", 2) {
      bindLong(0, patientId)
      bindLong(1, patientId_)
    }
    notifyQueries(-514441570) { emit ->
      emit("Message")
    }
  }

  public fun updateAcknowledgedStatus(uid: String) {
    // Matches by uid and overwrites any current status, including 3, with 2.
    driver.execute(-531639940, "UPDATE Message SET erfolgreichGesendet = 2 WHERE uid = ?", 1) {
          bindString(0, uid)
        }
    notifyQueries(-531639940) { emit ->
      emit("Message")
    }
  }

  public fun updateSentStatus(id: Long) {
    // Sets status 1 on one row by id, whatever its previous status was.
    driver.execute(798127564, "UPDATE Message SET erfolgreichGesendet = 1 WHERE id = ?", 1) {
          bindLong(0, id)
        }
    notifyQueries(798127564) { emit ->
      emit("Message")
    }
  }

  // Favorites are kept as status 3 in erfolgreichGesendet
  public fun setFavorite(id: Long) {
    // Because favorite status shares this column, an incoming message set to 3 is no longer 0 and
    // drops out of getUnreadPatientIds and countUnreadMessages.
    driver.execute(-648023547, "UPDATE Message SET erfolgreichGesendet = 3 WHERE id = ?", 1) {
          bindLong(0, id)
        }
    notifyQueries(-648023547) { emit ->
      emit("Message")
    }
  }

  // Unfavoriting falls back to the acknowledged status 2
  public fun unsetFavorite(id: Long) {
    // Always writes 2, whatever the status was before the message was favorited.
    driver.execute(-857990132, "UPDATE Message SET erfolgreichGesendet = 2 WHERE id = ?", 1) {
          bindLong(0, id)
        }
    notifyQueries(-857990132) { emit ->
      emit("Message")
    }
  }

  /**
   * An inner class, so it uses the outer driver. It registers listeners on the "Message" table, so
   * any notifyQueries that emits "Message" makes it re-execute with the id it was created with.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Message", listener = listener)
    }

    /**
     * Binds id again on every execution, so each re-run uses the same parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1411138599, "SELECT * FROM Message WHERE id = ?", mapper, 1) {
      bindLong(0, id)
    }

    /**
     * The text names the source file and query, which identifies this query when it is printed.
     */
    override fun toString(): String = "Message.sq:selectById"
  }

  /**
   * Works like SelectByIdQuery, but it binds a String uid instead of a Long id.
   */
  private inner class SelectByUidQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Message", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(795635396, "SELECT * FROM Message WHERE uid = ?", mapper, 1) {
      bindString(0, uid)
    }

    override fun toString(): String = "Message.sq:selectByUid"
  }

  /**
   * The listener setup is the same as in the other inner query classes. Only the SQL and the bound
   * patientId differ.
   */
  private inner class SelectAllByPatientQuery<out T : Any>(
    public val patientId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Message", listener = listener)
    }

    /**
     * Binds patientId without any direction filter, so rows of both directions and NULL direction
     * are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1490754206,
        "SELECT * FROM Message WHERE patientId = ? ORDER BY timestamp DESC", mapper, 1) {
      bindLong(0, patientId)
    }

    override fun toString(): String = "Message.sq:selectAllByPatient"
  }

  private inner class SelectAllInByPatientQuery<out T : Any>(
    public val patientId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Message", listener = listener)
    }

    /**
     * Binds patientId as the only placeholder; the direction = 1 filter is written into the SQL
     * itself.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(683807933,
        "SELECT * FROM Message WHERE direction = 1 AND patientId = ? ORDER BY timestamp DESC", mapper, 1) {
      bindLong(0, patientId)
    }

    override fun toString(): String = "Message.sq:selectAllInByPatient"
  }

  private inner class SelectAllOutByPatientQuery<out T : Any>(
    public val patientId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Message", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Message", listener = listener)
    }

    /**
     * The direction = 0 filter is written into the SQL, so patientId is the only parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(193356748,
        "SELECT * FROM Message WHERE direction = 0 AND patientId = ? ORDER BY timestamp DESC", mapper, 1) {
      bindLong(0, patientId)
    }

    override fun toString(): String = "Message.sq:selectAllOutByPatient"
  }
}
