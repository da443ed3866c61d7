/*
 * Shows a picked image as a black-and-white preview and hands the path of a saved TIFF to the
 * caller. A LaunchedEffect decodes the image from a URI, rotates it by its EXIF orientation,
 * desaturates it, takes a threshold from Otsu's method or the slider, and binarizes it. The effect
 * reruns whenever the URI, the switch or the slider value changes. In Otsu mode the computed level
 * is written into manualThreshold, which labels it and becomes the slider's starting point once
 * the switch is turned off.
 */
package com.example.mydocamann.ui.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.NavController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProcessScanScreen(
    navController: NavController,
    imageUri: String,
    onScanProcessed: (String) -> Unit
) {
    val context = LocalContext.current
    var useOtsu by remember { mutableStateOf(true) }
    // 128 only holds until the first result arrives. Writing the Otsu level back here changes an
    // effect key, so it causes one more run, which yields the same level and so sets an equal
    // value.
    var manualThreshold by remember { mutableStateOf(128f) }
    var processedBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Effekt zum Laden und Verarbeiten des Bildes
    LaunchedEffect(imageUri, useOtsu, manualThreshold) {
        // Decoding and processing run off the main thread; the results are set back on it, so a run
        // cancelled by a newer key writes nothing.
        val processed = withContext(Dispatchers.Default) {
            // imageUri is expected in encoded form, and one level of encoding is undone before
            // parsing.
            val decodedUri = Uri.decode(imageUri)
            val uri = Uri.parse(decodedUri)

            // If the stream can't be opened or decoding fails, this is null and the effect writes
            // nothing, so the placeholder text stays.
            val originalBitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }

            if (originalBitmap != null) {
                // A second stream is opened because decoding consumed the first. If it can't be
                // opened, rotatedBitmap is null and the unrotated image is used.
                val rotatedBitmap = context.contentResolver.openInputStream(uri)?.use { exifStream ->
                    val orientation = ExifInterface(exifStream)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    val matrix = Matrix()
                    // Other EXIF values such as flips or transposes leave the identity matrix, so
                    // the image is copied unrotated.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    }

                    // With a 90 or 270 degree rotation, the result's width and height are swapped.
                    // Passing true applies filtering during the transform.
                    Bitmap.createBitmap(
                        originalBitmap,
                        0,
                        0,
                        originalBitmap.width,
                        originalBitmap.height,
                        matrix,
                        true
                    )
                }

                val finalBitmap = rotatedBitmap ?: originalBitmap
                // After desaturation R, G and B are equal, which is why the helpers below read
                // only the red channel.
                val mono = finalBitmap.toGrayscale()

                val threshold = if (useOtsu) {
                    mono.calculateOtsuThreshold()
                } else {
                    manualThreshold.toInt()
                }
                // The threshold is returned with the bitmap so that the Otsu level can be shown
                // and reused as the slider value.
                threshold to mono.applyThreshold(threshold)
            } else null
        }
        processed?.let { (threshold, bitmap) ->
            manualThreshold = threshold.toFloat()
            processedBitmap = bitmap
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan verarbeiten") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        processedBitmap?.let { bitmap ->
                            onScanProcessed(saveAsTiff(context, bitmap).absolutePath)
                        }
                    }) {
                        Text("Speichern")
                    }
                }
            )
        },
        bottomBar = {
            BottomAppBar {
                Switch(
                    checked = useOtsu,
                    onCheckedChange = { useOtsu = it }
                )
                if (!useOtsu) {
                    Slider(
                        value = manualThreshold,
                        onValueChange = { manualThreshold = it },
                        valueRange = 0f..255f,
                        steps = 255
                    )
                } else {
                    // In Otsu mode manualThreshold holds the last computed level rather than a
                    // user choice.
                    Text("Adaptive Helligkeit: ${manualThreshold.toInt()}")
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            processedBitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Verarbeitete Vorschau",
                    modifier = Modifier.fillMaxWidth()
                )
            } ?: Text("Bild wird verarbeiten...")
        }
    }
}

// --- Hilfsfunktionen in derselben Datei ---

private fun Bitmap.toGrayscale(): Bitmap {
    // Drawing through a saturation-0 colour matrix onto a fresh ARGB_8888 canvas yields a grey
    // copy and leaves the receiver unchanged.
    val bmpMonochrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmpMonochrome)
    val ma = ColorMatrix()
    ma.setSaturation(0f)
    val paint = Paint()
    paint.colorFilter = ColorMatrixColorFilter(ma)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return bmpMonochrome
}

/**
 * Encodes the bitmap through TiffPdfLibrary into a new .tif file in the app cache and returns that
 * file. Saves made in different milliseconds get different names.
 */
private fun saveAsTiff(context: Context, bitmap: Bitmap): File{

    val tiffPdfLibrary = TiffPdfLibrary(context)
    val tiffImageFile = File(context.cacheDir, "scan_"+ System.currentTimeMillis() +".tif")

    tiffPdfLibrary.bitmapToBWTIFF_CCITT4(bitmap, tiffImageFile)

    return tiffImageFile
}

/**
 * Otsu's threshold of a grey image: the grey level that best splits the histogram into two
 * classes (largest between-class variance). Pixels below it are dark, the rest light.
 */
private fun Bitmap.calculateOtsuThreshold(): Int {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    val histogram = IntArray(256)
    // The histogram is built from red values alone, which relies on the input already being grey.
    pixels.forEach { histogram[Color.red(it)]++ }
    val total = pixels.size.toDouble()
    val sumAll = histogram.indices.sumOf { it.toDouble() * histogram[it] }
    var weightBelow = 0.0
    var sumBelow = 0.0
    var best = 0.0
    var threshold = 0
    for (level in 0 until 256) {
        weightBelow += histogram[level]
        // Leading empty levels are skipped, since no split exists before the first populated
        // level.
        if (weightBelow == 0.0) continue
        val weightAbove = total - weightBelow
        // Once every pixel is at or below this level, no upper class remains. For a single-grey
        // image the loop stops here with threshold 0, so applyThreshold makes everything white.
        if (weightAbove == 0.0) break
        sumBelow += level.toDouble() * histogram[level]
        val meanBelow = sumBelow / weightBelow
        val meanAbove = (sumAll - sumBelow) / weightAbove
        // This is the between-class variance scaled by total squared. The constant factor doesn't
        // change which level maximises it.
        val between = weightBelow * weightAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove)
        if (between > best) {
            best = between
            // applyThreshold marks only values below the threshold as dark, so level + 1 puts this
            // level in the dark class. Example: half the pixels are at 50 and half at 200. The
            // maximum first appears at level 50, giving 51, because levels 51 to 199 only tie. So
            // 50 turns black and 200 turns white.
            threshold = level + 1
        }
    }
    return threshold
}

/** Black where the grey level is below the threshold, white elsewhere; alpha is kept. */
private fun Bitmap.applyThreshold(threshold: Int): Bitmap {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    for (i in pixels.indices) {
        val grey = if (Color.red(pixels[i]) < threshold) 0x000000 else 0xFFFFFF
        // The alpha byte is kept and the colour bytes are replaced with pure black or white.
        pixels[i] = (pixels[i] and 0xFF000000.toInt()) or grey
    }
    // A new bitmap is built from the array, so the grey input is left unchanged.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
