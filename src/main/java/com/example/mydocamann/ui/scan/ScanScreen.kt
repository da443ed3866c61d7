/*
 * Launches the ML Kit document scanner once this composable enters composition and hands the first
 * scanned page's image Uri to onScan; cancelling, a failure or a result with no page calls onClose
 * instead. The scanner client is built from remembered options (gallery import, JPEG output, full
 * mode). A LaunchedEffect asks the client for an IntentSender and passes it to the activity-result
 * launcher, whose callback picks which of the two callbacks runs.
 */
package com.example.mydocamann.ui.scan

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

@Composable
fun ScanScreen(patientId: Long, onScan: (Uri) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current

    // Konfiguration der ML Kit Document Scanner Optionen
    val options = remember {
        GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
    }

    // Remembering the client keeps the LaunchedEffect key stable, so recomposition does not start
    // the scanner again.
    val scanner = remember { GmsDocumentScanning.getClient(options) }

    val scanLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
            // Only the first page is used; later pages are dropped.
            val firstPageUri = scanResult?.pages?.firstOrNull()?.imageUri

            if (firstPageUri != null) {
                onScan(firstPageUri)
            } else {
                onClose()
            }
        } else {
            onClose()
        }
    }

    LaunchedEffect(scanner) {
        // The cast requires LocalContext to be the Activity itself.
        scanner.getStartScanIntent(context as Activity)
            .addOnSuccessListener { intentSender ->
                val intentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
                scanLauncher.launch(intentSenderRequest)
            }
            .addOnFailureListener { e ->
                e.printStackTrace()
                onClose()
            }
    }
}
