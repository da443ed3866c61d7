package com.example.mydocamann.ui.scan

import android.graphics.Bitmap
import android.util.Log
import org.beyka.tiffbitmapfactory.TiffBitmapFactory
import java.io.File
import kotlin.math.abs

/**
 * Returns null instead of throwing. This covers a missing file, an unreadable header or any decode
 * error.
 */
object TiffUtils {

    /**
     * Dekodiert ein TIFF und korrigiert das Seitenverhältnis anhand der Metadaten (DPI).
     * * Logik:
     * Digitale Fax-Dateien haben oft nicht quadratische Pixel.
     * Ist die horizontale Auflösung (z.B. 200 DPI) höher als die vertikale (z.B. 100 DPI),
     * muss die Höhe für die Anzeige verdoppelt werden.
     */
    fun decodeTiffWithCorrection(filePath: String, targetWidth: Int = 0): TiffImage? {
        try {
            val file = File(filePath)
            if (!file.exists()) return null

            val options = TiffBitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This first pass reads only the size and resolution fields; no pixels are allocated.
            TiffBitmapFactory.decodeFile(file, options)
            if (options.outWidth <= 0) return null

            // In-Sample-Size berechnen
            if (targetWidth > 0) {
                // Example: width 4000 with target 1000 gives a sample size of 4, so the decoded
                // width is 1000.
                options.inSampleSize = calculateInSampleSize(options.outWidth, targetWidth)
            }

            options.inJustDecodeBounds = false
            // RGB_565 uses half the memory of ARGB_8888. Scans have no alpha channel to lose.
            options.inPreferredConfig = TiffBitmapFactory.ImageConfig.RGB_565

            // 1. Physisch laden (Pixel-Quadrat)
            val rawBitmap = TiffBitmapFactory.decodeFile(file, options)
                ?: return null

            // 2. Korrektur der Verhältnisse
            // Das Verhältnis verrät, um wie viel höher die Datei im Vergleich zur Breite ist.
            val resRatio = if (options.outXResolution > 0 && options.outYResolution > 0) {
                // Example: 200 dpi horizontally and 100 dpi vertically give 2, so a height of 1100
                // becomes 2200. A missing or zero resolution is treated as square pixels.
                options.outXResolution / options.outYResolution
            } else {
                1f
            }

            // Wenn resRatio ~2 ist (z.B. 200dpi horizontal vs 100dpi vertikal), muss Höhe * 2 gerechnet werden.
            // Wenn resRatio ~1, passt es schon.
            val finalBitmap = if (abs(resRatio - 1f) > 0.01f) {
                val newHeight = (rawBitmap.height * resRatio).toInt()
                val scaled = Bitmap.createScaledBitmap(rawBitmap, rawBitmap.width, newHeight, true)
                // The raw bitmap is recycled only when a new one was actually created.
                if (scaled != rawBitmap) rawBitmap.recycle()
                scaled
            } else {
                rawBitmap
            }

            // Das neue Aspect Ratio ist jetzt Breite / (Höhe * Korrektur)
            val finalRatio = finalBitmap.width.toFloat() / finalBitmap.height.toFloat()

            return TiffImage(finalBitmap, finalRatio)

        } catch (e: Exception) {
            Log.e("TiffUtils", "Fehler beim Dekodieren von $filePath", e)
            return null
        }
    }

    private fun calculateInSampleSize(srcWidth: Int, reqWidth: Int): Int {
        var inSampleSize = 1
        if (srcWidth > reqWidth) {
            val halfWidth = srcWidth / 2
            // Only powers of two are produced. The loop stops before the halved width would fall
            // below reqWidth.
            while (halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
