/*
 * Parts of the message view. The top bar shows the favourite and copy actions only for outgoing
 * messages, and it toggles the favourite through the queries on Dispatchers.IO. syncMessage marks
 * an unread incoming message as read. ScanThumbnailLoader decodes a scan file once per path into
 * an ImageBitmap, choosing the TIFF decoder by file extension.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.navigation.NavController
import com.example.mydocamann.data.Message
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Scan
import com.example.mydocamann.ui.common.CopyButton
import com.example.mydocamann.ui.scan.TiffUtils
import com.example.mydocamann.ui.theme.FilterOrange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Top bar of the message view: back; for an own (outgoing) message also the favourite star and
 * copying it into a new message.
 */
@Composable
internal fun messageTopBar(
    context: Context,
    navController: NavController,
    message: Message?,
    scope: CoroutineScope,
    messageQueries: MessageQueries,
    onNewMessage: (Long) -> Unit
) {
    TopAppBar(
        title = { Text("Nachricht") },
        navigationIcon = { BackButtonContent(context, navController)() },
        actions = {
            if (message != null && message.direction == 0L) {
                // Status 3 in erfolgreichGesendet marks a favourite, so the star shows that state
                // and a tap either sets or unsets it.
                val favorite = message.erfolgreichGesendet == 3L
                // The query runs on Dispatchers.IO so that the click handler does not block the UI
                // thread.
                IconButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        if (favorite) messageQueries.unsetFavorite(message.id) else messageQueries.setFavorite(message.id)
                    }
                }) {
                    if (favorite) Icon(Icons.Default.Star, contentDescription = "Favorit", tint = FilterOrange)
                    else Icon(Icons.Default.StarBorder, contentDescription = "Favorit")
                }
                // The action's callback may get a null id; id?.let calls onNewMessage only with a
                // non-null one.
                CopyButton(OpenNewMessageAction(navController, message, { id -> id?.let(onNewMessage) }, message.patientId))
            }
        }
    )
}

/** An incoming message that is shown becomes read (status 1). */
internal fun syncMessage(messageQueries: MessageQueries, messageId: Long, message: Message?) {
    // All three checks are needed: outgoing messages, and incoming ones whose status is already
    // non-zero, are left as they are.
    if (message != null && message.direction == 1L && message.erfolgreichGesendet == 0L) {
        messageQueries.updateSentStatus(messageId)
    }
}

/**
 * Because remember is keyed on file_path, each path is decoded once per call site, synchronously
 * during composition.
 */
internal object ScanThumbnailLoader {
    /** The scan's first page as a thumbnail; a 1x1 image when the file can't be decoded. */
    @Composable
    fun scanThumbnail(scan: Scan): ImageBitmap = remember(scan.file_path) {
        // The extension test ignores case, so scan.TIF and scan.tiff both take the TIFF path.
        val tiff = scan.file_path.endsWith(".tif", ignoreCase = true) || scan.file_path.endsWith(".tiff", ignoreCase = true)
        val bitmap = if (tiff) TiffUtils.decodeTiffWithCorrection(scan.file_path, 160)?.bitmap
        else BitmapFactory.decodeFile(scan.file_path)
        // When decoding returns null, the 1x1 bitmap keeps the returned value a valid ImageBitmap.
        bitmap?.asImageBitmap() ?: ImageBitmap(1, 1)
    }
}
