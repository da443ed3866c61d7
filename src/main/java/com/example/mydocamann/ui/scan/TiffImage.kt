package com.example.mydocamann.ui.scan

import android.graphics.Bitmap

/**
 * Datenklasse zum Halten des dekodierten Bildes.
 */
data class TiffImage(
    val bitmap: Bitmap,
    val aspectRatio: Float
)
