/*
 * Shows one message and its attached scans, with both read from SQLDelight queries whose flows are
 * collected as Compose state on Dispatchers.IO. Whenever the loaded message value changes, a
 * background coroutine passes it to syncMessage. The top bar gets the same context, scope and
 * queries plus onNewMessage. The header line joins a type label, a formatted timestamp and a
 * status suffix taken from erfolgreichGesendet and direction. Tapping a thumbnail calls openScan,
 * which sends TIFF files to the in-app viewer route and every other file to an external app
 * through a FileProvider URI.
 */
package com.example.mydocamann.ui.message

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.example.mydocamann.data.Message
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Scan
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.ui.nav.Destinations
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun MessageShowScreen(
    messageId: Long, messageQueries: MessageQueries, scanQueries: ScanQueries,
    navController: NavController, onNewMessage: (Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // TIFF files go to the in-app viewer, everything else to an external app
    fun openScan(
        controller: NavController, context: Context, scan: Scan
    ) {
        // The extension is lowercased so that "scan.TIF" and "scan.tiff" both select the viewer
        // branch.
        val file = File(scan.file_path)
        val ext = file.extension.lowercase(Locale.getDefault())
        if (ext == "tif" || ext == "tiff") {
            // URLEncoder turns "/" into "%2F", so the whole absolute path travels as a single
            // route segment; for example "/a/b.tif" becomes "%2Fa%2Fb.tif".
            controller.navigate("${Destinations.TIFF_VIEWER}/${URLEncoder.encode(scan.file_path, "UTF-8")}")
        } else {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority, and that exception is not caught here.
            val uri = FileProvider.getUriForFile(
                context, "com.example.mydocamann.provider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The content resolver derives the MIME type from the provider URI, and it can be
                // null for an unknown extension.
                setDataAndType(uri, context.contentResolver.getType(uri))
                // Without this grant the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // When no installed app handles the type, a toast says so.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Keine App zum Öffnen dieser Datei gefunden", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The flow is remembered per messageId, so recomposition does not create a new query. It emits
    // null until the row loads and again if the row is missing or deleted.
    val message by remember(messageId) {
        messageQueries.selectById(messageId)
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)
    }.collectAsState(initial = null)

    // The list re-emits whenever the queried tables change, so newly attached scans appear without
    // any manual refresh.
    val scans by remember(messageId, scanQueries) {
        scanQueries.selectScansForMessage(messageId)
            .asFlow()
            .mapToList(Dispatchers.IO)
    }.collectAsState(initial = emptyList())

    // Keyed on message, so the effect runs for the initial null and again on every new emission.
    // syncMessage therefore receives null first and then each loaded row. The job uses the
    // composition scope and is cancelled when the screen leaves composition.
    DisposableEffect(message) {
        scope.launch(Dispatchers.IO) { syncMessage(messageQueries, messageId, message) }
        onDispose { }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(), topBar = { messageTopBar(context, navController, message, scope, messageQueries, onNewMessage) },
        contentWindowInsets = WindowInsets.systemBars
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Nothing for the header renders until the message loads. When patientId is 0 the raw
            // typ is shown; otherwise the label comes from MessageType.labelFor.
            message?.let { msg ->
                val typeLabel = if (msg.patientId == 0L) msg.typ
                else MessageType.labelFor(msg.typ)

                // With erfolgreichGesendet 0 and direction 1 the suffix is " (ungelesen)", and
                // with 0 and any other direction it is " (wird gesendet...)". Values 2 and 3
                // ignore direction, and any value above 3 gives no suffix.
                val status = when {
                    msg.erfolgreichGesendet == 0L -> if (msg.direction == 1L) " (ungelesen)" else " (wird gesendet...)"
                    msg.erfolgreichGesendet == 1L -> if (msg.direction == 1L) "" else " (gesendet)"
                    msg.erfolgreichGesendet == 2L -> " (empfangen)"
                    msg.erfolgreichGesendet == 3L -> " (Favorit)"
                    else -> ""
                }

                // This produces text such as "typ - dd.MM.yyyy HH:mm (gesendet)".
                Text(
                    "$typeLabel - ${formatTimestamp(msg.timestamp)}$status", style = MaterialTheme.typography.titleMedium
                )
                HorizontalDivider()
                // weight(1f) lets the text take the leftover column height, which pushes the scan
                // section to the bottom.
                Text(msg.text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            }
            if (scans.isNotEmpty()) {
                Text("Angehängte Scans:", style = MaterialTheme.typography.titleMedium)
                LazyRow(
                    modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are addressed by index into the current list snapshot, with no stable
                    // keys.
                    items(scans.size) { idx ->
                        val scan = scans[idx]
                        Surface(modifier = Modifier
                            .width(80.dp)
                            .height(100.dp)
                            .clickable {
                                // The lambda captures this item's scan, so each tile opens its own
                                // file.
                                openScan(navController, context, scan)
                            }, shape = RoundedCornerShape(8.dp), tonalElevation = 2.dp, color = MaterialTheme.colorScheme.surface) {
                            Column(
                                modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The thumbnail is fetched during composition of each visible
                                // item.
                                val bitmap = ScanThumbnailLoader.scanThumbnail(scan)
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = "Scan Vorschaubild",
                                    modifier = Modifier
                                        .size(80.dp)
                                        .padding(8.dp),
                                    contentScale = ContentScale.Fit
                                )
                                // This uses the same pattern as formatTimestamp, applied to the
                                // scan's own timestamp.
                                val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(scan.timestamp))
                                Text(
                                    text = date, style = MaterialTheme.typography.labelSmall, maxLines = 1, modifier = Modifier.padding(horizontal = 4.dp)
                                )
                            }
                        }
                    }
                }
            } else {
                Text(text = "Keine Scans angehängt.")
            }
        }
    }
}

/**
 * A new formatter is built on each call because SimpleDateFormat instances are not thread-safe to
 * share.
 */
private fun formatTimestamp(ts: Long): String {
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return fmt.format(Date(ts))
}

/**
 * The extension is mapped to a MIME type through the platform table, giving null when no mapping
 * exists.
 */
private fun getMimeType(url: String): String? {
    val ext = MimeTypeMap.getFileExtensionFromUrl(url)
    return if (ext != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
}
