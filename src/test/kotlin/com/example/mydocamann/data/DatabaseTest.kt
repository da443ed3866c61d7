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

        assertEquals(listOf(0L, 5L, 3L, 7L), all.map { it.patientNumber })
        assertEquals("system-uid", all.first().uid)
        assertEquals(2L, all.first().isDefault)
        assertEquals(null, all[2].uid)
    }
}
