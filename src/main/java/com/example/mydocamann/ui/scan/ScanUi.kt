/*
 * Shows a 120 dp tile for one scanned TIFF file. The file is decoded off the main thread into a
 * bitmap of the first page, together with its page count and aspect ratio. The tile then shows
 * that image, a loading spinner or a broken-image icon. The decode runs inside produceState keyed
 * on the file path, and a separately remembered flag records whether the latest decode produced
 * nothing. A tap on the tile goes to onScanClick, and the corner close button calls onRemove.
 */
package com.example.mydocamann.ui.scan

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.mydocamann.data.Scan
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.beyka.tiffbitmapfactory.TiffBitmapFactory

@Composable
fun ScanThumbnail(scan: Scan, onRemove: () -> Unit, onScanClick: () -> Unit) {
    // Local holder for one decode result, so the bitmap, its ratio and the page count arrive
    // together in a single state value.
    data class TiffThumbnail(
        val bitmap: Bitmap,
        val aspectRatio: Float,
        val pageCount: Int
    )

    val context = LocalContext.current

    // Keyed on the file path, so a new path cancels the running decode and restarts it. Until the
    // decode finishes the value stays null; a decode that gives nothing sets decodeFailed.
    var decodeFailed by remember(scan.file_path) { mutableStateOf(false) }
    val thumbnail by produceState<TiffThumbnail?>(initialValue = null, scan.file_path) {
        // The file is read on the IO dispatcher, and the result is assigned to the state from the
        // produceState coroutine.
        value = withContext(Dispatchers.IO) {
            try {
                val file = File(scan.file_path)
                val options = TiffBitmapFactory.Options().apply {
                    // The first pass fills only the header fields (pixel size, resolution and
                    // directory count) without allocating pixels.
                    inJustDecodeBounds = true
                }
                TiffBitmapFactory.decodeFile(file, options)

                val width = options.outWidth
                val height = options.outHeight
                val pageCount = options.outDirectoryCount

                // Prefer the physical page size from the resolution tags, fall back to pixel size
                val aspectRatio = if (height > 0 && options.outXResolution > 0 && options.outYResolution > 0) {
                    // Example: 2480 x 3508 pixels at 300 per inch on both axes gives about 8.27 x
                    // 11.69 inches, a ratio of about 0.707. When the X and Y resolutions differ,
                    // this ratio departs from the plain pixel ratio.
                    val widthInch = width / options.outXResolution
                    val heightInch = height / options.outYResolution
                    if (heightInch > 0) widthInch / heightInch else 1f
                } else if (height > 0) {
                    width.toFloat() / height.toFloat()
                } else {
                    1f
                }

                // The same options object is reused for the second pass, which now decodes real
                // pixels, and only from directory 0 (the first page). The page count still comes
                // from the first pass.
                options.inJustDecodeBounds = false
                options.inDirectoryNumber = 0

                // A null bitmap leaves the whole result null, and that sets decodeFailed below.
                TiffBitmapFactory.decodeFile(file, options)?.let { bmp ->
                    TiffThumbnail(bmp, aspectRatio, pageCount)
                }

            } catch (e: Exception) {
                // Any exception becomes a null result instead of propagating, so the tile shows
                // the broken-image icon.
                e.printStackTrace()
                null
            }
        }
        // This is set only after the decode returns. While a decode is still running the flag
        // stays false, so ".tif" paths show the spinner.
        decodeFailed = value == null
    }

    // The tile is clickable with indication set to null, so a tap on it draws no ripple.
    Box(
        modifier = Modifier
            .size(120.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onScanClick
            ),
    ) {
        thumbnail?.let {
            Image(
                bitmap = it.bitmap.asImageBitmap(),
                contentDescription = "Scan Vorschau",
                modifier = Modifier
                    .fillMaxSize()
                    .aspectRatio(it.aspectRatio),
                contentScale = ContentScale.Crop
            )

            // The badge shows only for files with more than one page. A single-page or zero-page
            // count shows no badge.
            if (it.pageCount > 1) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(24.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = it.pageCount.toString(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        } ?: run {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A null thumbnail means either still loading or decoding failed. A progress
                // spinner is shown only for ".tif" paths while they load. Any other extension, or
                // a failed decode, gets the broken-image icon.
                if (!scan.file_path.endsWith(".tif") || decodeFailed) {
                    Icon(Icons.Default.BrokenImage, null, modifier = Modifier.size(40.dp))
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(40.dp))
                }
            }
        }

        // Declared last in the Box, so it is drawn above the image and the badge in the top-right
        // corner.
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}
