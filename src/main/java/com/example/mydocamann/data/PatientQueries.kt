/*
 * Wraps the SQL statements on the patient table in typed Kotlin calls over one SqlDriver. Reads
 * come back as Query objects that run their SQL only when executed. Each row is mapped by column
 * position, either into a caller's mapper or into Patient. The parameterised reads are inner
 * classes that register listeners on the driver under the "patient" key. Writes run through
 * driver.execute and then call notifyQueries with the keys they affect, which makes queries
 * listening on those keys re-run. The only state shared between reads and writes is the driver
 * passed to the constructor.
 */
package com.example.mydocamann.data

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class PatientQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 through 8, so the mapper's parameter order must match the column
   * order of SELECT *. Every value except uid at index 8 is forced non-null with !!, so a NULL in
   * any other column throws when that row is mapped. Rows come back with the highest isDefault
   * first and then sorted by name and vorname; a row with isDefault 2 precedes one with 1, which
   * precedes one with 0.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    patientNumber: Long,
    vorname: String,
    name: String,
    geburtsdatum: String,
    email: String,
    isDefault: Long,
    isVerified: Long,
    uid: String?,
  ) -> T): Query<T> = Query(1_756_107_886, arrayOf("patient"), driver, "Patient.sq", "selectAll", """
  |SELECT * FROM patient ORDER BY isDefault DESC, name, vorname
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * Builds Patient from the same nine positional columns, passing them in the same order.
   */
  public fun selectAll(): Query<Patient> = selectAll { id, patientNumber, vorname, name, geburtsdatum, email, isDefault, isVerified, uid ->
    Patient(
      id,
      patientNumber,
      vorname,
      name,
      geburtsdatum,
      email,
      isDefault,
      isVerified,
      uid
    )
  }

  /**
   * Uses the same positional mapping as selectAll, but the SQL and listener wiring live in
   * SelectByPatientNumberQuery. The result holds every row with that patientNumber, which can be
   * more than one.
   */
  public fun <T : Any> selectByPatientNumber(patientNumber: Long, mapper: (
    id: Long,
    patientNumber: Long,
    vorname: String,
    name: String,
    geburtsdatum: String,
    email: String,
    isDefault: Long,
    isVerified: Long,
    uid: String?,
  ) -> T): Query<T> = SelectByPatientNumberQuery(patientNumber) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * The lambda names its parameter patientNumber_ so that it does not shadow this method's own
   * patientNumber argument.
   */
  public fun selectByPatientNumber(patientNumber: Long): Query<Patient> = selectByPatientNumber(patientNumber) { id, patientNumber_, vorname, name, geburtsdatum, email, isDefault, isVerified, uid ->
    Patient(
      id,
      patientNumber_,
      vorname,
      name,
      geburtsdatum,
      email,
      isDefault,
      isVerified,
      uid
    )
  }

  /**
   * Looks rows up by id through SelectByIdQuery, with the same nine-column positional read.
   */
  public fun <T : Any> selectById(id: Long, mapper: (
    id: Long,
    patientNumber: Long,
    vorname: String,
    name: String,
    geburtsdatum: String,
    email: String,
    isDefault: Long,
    isVerified: Long,
    uid: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  public fun selectById(id: Long): Query<Patient> = selectById(id) { id_, patientNumber, vorname, name, geburtsdatum, email, isDefault, isVerified, uid ->
    Patient(
      id_,
      patientNumber,
      vorname,
      name,
      geburtsdatum,
      email,
      isDefault,
      isVerified,
      uid
    )
  }

  /**
   * last_insert_rowid() reports the rowid of the most recent INSERT on the current connection. It
   * is therefore only meaningful on the same connection directly after insert, for example inside
   * one transaction. As an ExecutableQuery it registers no listeners and is never re-run by
   * notifications.
   */
  public fun lastInsertId(): ExecutableQuery<Long> = Query(811_852_897, driver, "Patient.sq", "lastInsertId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Yields a single count row, so 0 means no patient has that number; this lets a caller test for
   * a number before inserting.
   */
  public fun countByPatientNumber(patientNumber: Long): Query<Long> = CountByPatientNumberQuery(patientNumber) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    patientNumber: Long,
    vorname: String,
    name: String,
    geburtsdatum: String,
    email: String,
    isDefault: Long,
    isVerified: Long,
    uid: String?,
  ) {
    // Placeholders are bound by zero-based index in the order of the INSERT column list. id is
    // left out of that list, so its value comes from the table definition.
    driver.execute(1_040_722_416, """
        |INSERT INTO patient (patientNumber, vorname, name, geburtsdatum, email, isDefault, isVerified, uid )
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          this.bindLong(0, patientNumber)
          this.bindString(1, vorname)
          this.bindString(2, name)
          this.bindString(3, geburtsdatum)
          this.bindString(4, email)
          this.bindLong(5, isDefault)
          this.bindLong(6, isVerified)
          this.bindString(7, uid)
        }
    // Notifying the "patient" key makes every query listening on it, including the three inner
    // query classes, re-execute and see the new row.
    notifyQueries(1_040_722_416) { emit ->
      emit("patient")
    }
  }

  public fun update(
    patientNumber: Long,
    vorname: String,
    name: String,
    geburtsdatum: String,
    email: String,
    isDefault: Long,
    isVerified: Long,
    uid: String?,
    id: Long,
  ) {
    // id is bound last, at index 8, because its placeholder sits in the WHERE clause after the
    // eight SET values. An id that matches no row updates nothing and raises no error.
    driver.execute(1_385_668_608, """
        |UPDATE patient SET patientNumber = ?, vorname = ?, name = ?, geburtsdatum = ?, email = ?, isDefault = ?, isVerified = ?, uid = ?
        | WHERE id = ?
        """.trimMargin(), 9) {
          this.bindLong(0, patientNumber)
          this.bindString(1, vorname)
          this.bindString(2, name)
          this.bindString(3, geburtsdatum)
          this.bindString(4, email)
          this.bindLong(5, isDefault)
          this.bindLong(6, isVerified)
          this.bindString(7, uid)
          this.bindLong(8, id)
        }
    // Listeners on both the "Message" and "patient" keys are notified, so queries registered under
    // either key re-run.
    notifyQueries(1_385_668_608) { emit ->
      emit("Message")
      emit("patient")
    }
  }

  /**
   * Sets isVerified to -1 and overwrites uid in one statement for every row with this
   * patientNumber; rows with other numbers are left as they are.
   */
  public fun updateVerificationFailed(uid: String?, patientNumber: Long) {
    driver.execute(474_247_768, """
        |UPDATE patient SET isVerified = -1, uid = ? 
        |WHERE patientNumber = ?
        """.trimMargin(), 2) {
          this.bindString(0, uid)
          this.bindLong(1, patientNumber)
        }
    notifyQueries(474_247_768) { emit ->
      emit("Message")
      emit("patient")
    }
  }

  public fun delete(id: Collection<Long>) {
    // createArguments yields one placeholder per id, for example a parenthesised list of three
    // question marks for three ids, so the SQL text depends on the collection size.
    val idIndexes = createArguments(count = id.size)
    // Because the text changes with the count, null is passed instead of a fixed statement
    // identifier. Ids are bound in iteration order at indexes 0 to size − 1.
    driver.execute(null, "DELETE FROM patient WHERE id IN $idIndexes", id.size) {
      id.forEachIndexed { index, id_ ->
          bindLong(index, id_)
      }
    }
    notifyQueries(889_056_482) { emit ->
      emit("Message")
      emit("patient")
    }
  }

  /**
   * Inserts one fixed row with patientNumber 0, isDefault 2 and isVerified 1, and binds no
   * arguments. Because its isDefault is 2, selectAll sorts this row ahead of rows with isDefault 1
   * or 0. Each call adds another such row, since nothing here checks for an existing one.
   */
  public fun makePraxisNachrichten() {
    driver.execute(1_104_540_769, """
    |INSERT INTO patient (patientNumber, vorname, name, geburtsdatum, email, isDefault, isVerified, uid)
    |VALUES (0, 'Praxisnachrichten -', '-', '01.01.1970', 'system@invalid.com', 2, 1, 'system-uid')
    """.trimMargin(), 0)
    notifyQueries(1_104_540_769) { emit ->
      emit("patient")
    }
  }

  /**
   * Keeps the bound patientNumber so every execution reruns the SQL with that value. Listening on
   * the "patient" key ties it to each write here that notifies that key.
   */
  private inner class SelectByPatientNumberQuery<out T : Any>(
    public val patientNumber: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("patient", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("patient", listener = listener)
    }

    /**
     * Each call runs a fresh statement, binding patientNumber at index 0 before the driver
     * executes it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_965_462_244, """SELECT * FROM patient WHERE patientNumber = ?""", mapper, 1) {
      bindLong(0, patientNumber)
    }

    override fun toString(): String = "Patient.sq:selectByPatientNumber"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("patient", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("patient", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_395_189_083, """SELECT * FROM patient WHERE id = ?""", mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Patient.sq:selectById"
  }

  /**
   * Follows the same listener pattern as the two other inner queries, but its mapper reads a
   * single count column instead of a patient row.
   */
  private inner class CountByPatientNumberQuery<out T : Any>(
    public val patientNumber: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("patient", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("patient", listener = listener)
    }

    /**
     * count(*) returns exactly one row even when nothing matches, so column 0 is always present.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-340_982_401, """SELECT count(*) FROM patient WHERE patientNumber = ?""", mapper, 1) {
      bindLong(0, patientNumber)
    }

    override fun toString(): String = "Patient.sq:countByPatientNumber"
  }
}
