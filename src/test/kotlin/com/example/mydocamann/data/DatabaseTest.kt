/*
 * Runs queries against a fresh AppDatabase on a driver from createDriver. It checks patient
 * ordering with the seeded system row, and message queries for unread counts, per-patient lists,
 * status changes, reassignment to another patient and deletion.
 */
package com.example.mydocamann.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val db = AppDatabase(createDriver(ApplicationProvider.getApplicationContext()))

    @Test
    fun seededSystemRowSortsFirstThenByNameAndFirstName() {
        val patients = db.patientQueries
        patients.insert(7, "Zoe", "Beck", "02.03.1980", "z@b.de", 0, 1, "u7")
        patients.insert(3, "Anna", "Beck", "01.01.1990", "a@b.de", 0, 0, null)
        patients.insert(5, "Max", "Adler", "05.05.1975", "m@a.de", 1, 1, "u5")

        val all = patients.selectAll().executeAsList()

        // Trace: the seeded row with number 0 comes first, then Adler (5) before Beck, and within
        // Beck, Anna (3) before Zoe (7).
        assertEquals(listOf(0L, 5L, 3L, 7L), all.map { it.patientNumber })
        assertEquals("system-uid", all.first().uid)
        assertEquals(2L, all.first().isDefault)
        assertEquals(null, all[2].uid)
    }

    @Test
    fun messageQueriesFollowDirectionStatusAndPatientNumber() {
        val messages = db.messageQueries
        // Argument order as used here: patient, typ, text, uid, ruid, direction (0 out, 1 in), a
        // time value, status.
        messages.insert(4, "0", "out", "u-out", "", 0, 1_000, 0)
        val outId = messages.lastInsertId().executeAsOne()
        messages.insert(4, "Befund", "in", "u-in", "r", 1, 2_000, 0)
        messages.insert(9, "Befund", "in 9", "u-in9", "", 1, 3_000, 0)
        db.scanQueries.insertScan(outId, "/cache/scan.tif", 5)

        // Only the two incoming rows with status 0 count as unread, which gives patients 4 and 9
        // and a count of 2; the outgoing row is not counted.
        assertEquals(listOf(4L, 9L), messages.getUnreadPatientIds().executeAsList())
        assertEquals(2L, messages.countUnreadMessages().executeAsOne())
        assertEquals(listOf("u-in"), messages.selectAllInByPatient(4).executeAsList().map { it.uid })
        assertEquals(listOf("u-out"), messages.selectAllOutByPatient(4).executeAsList().map { it.uid })
        assertEquals("/cache/scan.tif", db.scanQueries.selectScansForMessage(outId).executeAsOne().file_path)

        messages.updateSentStatus(messages.selectByUid("u-in").executeAsOne().id)
        messages.updateAcknowledgedStatus("u-out")
        // After updateSentStatus on u-in, only patient 9 still has an unread row.
        assertEquals(listOf(9L), messages.getUnreadPatientIds().executeAsList())
        assertEquals(2L, messages.selectById(outId).executeAsOne().erfolgreichGesendet)
        messages.setFavorite(outId)
        // Here the outgoing row's status goes from 0 to 2 on acknowledgement, then to 3 on
        // setFavorite.
        assertEquals(3L, messages.selectById(outId).executeAsOne().erfolgreichGesendet)

        messages.updatePatientId(12, 4)
        // updatePatientId(12, 4) moves both rows of patient 4 to patient 12, so the new number is
        // the first argument.
        assertEquals(listOf("u-in", "u-out"), messages.selectAllByPatient(12).executeAsList().map { it.uid })
        messages.delete(listOf(outId))
        assertEquals(listOf("u-in"), messages.selectAllByPatient(12).executeAsList().map { it.uid })
    }
}
