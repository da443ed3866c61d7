/*
 * WorkManager task that stores one message from its input data in the local message table. doWork
 * requires a uid, fills other missing fields with defaults, and reports success only if the insert
 * does not throw.
 */
package com.example.mydocamann.network

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.example.mydocamann.data.DatabaseManager

class SaveMessageWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    private val TAG = "SaveMessageWorker"

    override fun doWork(): Result {
        // A missing patientId is not rejected; it is stored as 0.
        val patientId = inputData.getLong("patientId", 0L)
        val uid = inputData.getString("uid") // uid ist hier die kanonische Core-ID

        if (uid == null) {
            Log.e(TAG, "Worker received invalid core data (null uid). Cannot save message.")
            return Result.failure()
        }

        // typ falls back to title, then to "Mitteilung". For example, input with only title=Befund
        // stores typ Befund.
        val typ = inputData.getString("typ") ?: inputData.getString("title") ?: "Mitteilung"
        val payload = inputData.getString("body") ?: ""
        val refuid = inputData.getString("refuid") ?: ""

        return try {
            Log.d(TAG, "Worker starting to insert message for patientId: $patientId")

            // Each row is stored with direction 1, erfolgreichGesendet 0 and the current
            // wall-clock time.
            DatabaseManager.database.messageQueries.insert(
                patientId = patientId,
                typ = typ,
                text = payload,
                uid = uid,
                ruid = refuid,
                direction = 1L,
                timestamp = System.currentTimeMillis(),
                erfolgreichGesendet = 0L
            )

            Log.d(TAG, "Worker successfully inserted message with uid: $uid")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Worker failed to insert message into database", e)
            // Failure is final, because neither branch asks WorkManager to retry.
            Result.failure()
        }
    }
}
