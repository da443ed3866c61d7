package com.example.mydocamann

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf
import practice.PracticeServer

/** One stand-in practice server per test class loader; the app's clients are pointed at it. */
object TestServer {
    /**
     * The first touch starts the server and sets the system property. Later touches reuse the same
     * server.
     */
    val server: PracticeServer by lazy {
        PracticeServer().start().also { System.setProperty("mydocamann.server", it.url) }
    }
}

/** Runs the main looper until the condition holds (work on other threads goes on meanwhile). */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checking after the condition means a condition already true never fails, even with a
        // timeout of 0.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // idle() runs what is queued on Robolectric's paused main looper, such as callbacks posted
        // from other threads.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Lets the app run (main looper, recomposition, effects) until the condition holds. */
fun ComposeTestRule.await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // waitForIdle also settles recomposition and effects before each check.
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Empties the app's tables but for the seeded system row, which other tests may have filled. */
fun resetDatabase() {
    val db = com.example.mydocamann.data.DatabaseManager.database
    db.messageQueries.delete(db.messageQueries.selectAll().executeAsList().map { it.id })
    // Patient number 0 is the seeded system row, which is kept.
    db.patientQueries.delete(db.patientQueries.selectAll().executeAsList().filter { it.patientNumber != 0L }.map { it.id })
}
