/*
 * Stand-in for the ML Kit document scanner (a device feature, not served here). Its scanner
 * activity "scans" the image file of this machine named by the system property
 * "documentscanner.image": it copies it into the app's cache and hands it back as the scanned
 * page. Without that property the scan is cancelled. Only the members the app calls exist.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        /**
         * These setters ignore their argument, unlike ML Kit, where the options change the scan.
         */
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun setScannerMode(mode: Int) = this
        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(activity, DocumentScannerActivity::class.java)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner()
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
    class Page(val imageUri: Uri)

    companion object {
        private const val EXTRA_PAGES = "pages"

        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.getStringArrayListExtra(EXTRA_PAGES)?.let { uris -> GmsDocumentScanningResult(uris.map { Page(Uri.parse(it)) }) }

        internal fun toIntent(pages: List<Uri>) =
            Intent().putStringArrayListExtra(EXTRA_PAGES, ArrayList(pages.map { it.toString() }))
    }
}

/** The scanner's screen: returns the configured image file as the one scanned page. */
class DocumentScannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = System.getProperty("documentscanner.image")?.let(::File)
        if (source != null && source.isFile) {
            val page = File(cacheDir, "scan_page_${System.currentTimeMillis()}.${source.extension}")
            source.copyTo(page, overwrite = true)
            setResult(RESULT_OK, GmsDocumentScanningResult.toIntent(listOf(Uri.fromFile(page))))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
