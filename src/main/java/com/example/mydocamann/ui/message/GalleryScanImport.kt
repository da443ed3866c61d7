/*
 * Copies the image behind a content URI into the app cache directory under its bare file name,
 * then adds it as a new Scan for the given patient id. It returns early without adding anything if
 * the name would resolve outside the cache directory or the path is already in the list.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import android.net.Uri
import com.example.mydocamann.data.Scan
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Import an image from gallery as new scan
internal suspend fun importGalleryScan(
    context: Context,
    uri: Uri,
    scans: MutableList<Scan>,
    patientId: Long,
) {
    val name = File(getFileName(context, uri)).name

    val file = File(context.cacheDir, name)
    // Comparing canonical paths rejects names such as ".." whose resolved file would not sit
    // directly in the cache directory.
    if (file.canonicalFile.parentFile != context.cacheDir.canonicalFile) return

    // The copy runs before the duplicate check, so a same-named cached file is overwritten even
    // when no scan is added.
    context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { output ->
            input.copyTo(output)
        }
    }

    val filePath = file.absolutePath

    // Prevent duplicates
    if (scans.any { it.file_path == filePath }) return

    // Only the list change is moved to the main dispatcher; the copy above runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        scans.add(
            Scan(
                id = 0,
                message_id = patientId,
                file_path = filePath,
                timestamp = Date().time
            )
        )
    }
}
