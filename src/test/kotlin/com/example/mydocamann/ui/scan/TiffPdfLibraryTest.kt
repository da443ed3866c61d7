/*
 * Exercises TiffPdfLibrary and TiffUtils on real bitmaps. A page becomes a single-page CCITT Group
 * 4 TIFF of fixed size and resolution, and that TIFF becomes a PDF whose page size follows its
 * pixels and dpi. A missing input produces no PDF and no decoded image. A separate test checks
 * that the viewer's decode stretches a TIFF with unequal x and y resolution to its real
 * proportions. javax.imageio reads the compression tag, so that check does not rely on
 * TiffBitmapFactory.
 */
package com.example.mydocamann.ui.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory
import org.beyka.tiffbitmapfactory.TiffBitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TiffPdfLibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val library = TiffPdfLibrary(context)

    /**
     * A 400×560 page with a dark bar near the top; the black-and-white output is checked at points
     * inside and below the scaled bar.
     */
    private fun page(): Bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(230, 230, 220))
        Canvas(this).drawRect(40f, 40f, 360f, 120f, Paint().apply { color = Color.rgb(20, 20, 30) })
    }

    @Test
    fun writesA4Ccitt4TiffAtSetDpiAndPdfOfPhysicalSize() {
        val tiff = File(context.cacheDir, "page.tif")
        library.bitmapToBWTIFF_CCITT4(page(), tiff)

        val options = TiffBitmapFactory.Options().apply { inJustDecodeBounds = true }
        TiffBitmapFactory.decodeFile(tiff, options)
        // One directory means a single-page TIFF.
        assertEquals(listOf(1656, 2344, 1), listOf(options.outWidth, options.outHeight, options.outDirectoryCount))
        assertEquals(200f, options.outXResolution)
        // The first stream only finds a reader; the reader then gets a fresh stream as its input.
        val reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(tiff)).next()
        reader.input = ImageIO.createImageInputStream(tiff)
        val compression = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0))
            .getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0)
        // COMPRESSION_CCITT_T_6 is the TIFF code for CCITT Group 4 fax compression.
        assertEquals(BaselineTIFFTagSet.COMPRESSION_CCITT_T_6, compression)
        val decoded = TiffBitmapFactory.decodeFile(tiff)!!
        assertEquals(Color.BLACK, decoded.getPixel(400, 300))
        assertEquals(Color.WHITE, decoded.getPixel(800, 1500))

        val pdf = File(context.cacheDir, "page.pdf")
        library.tiffToPDF(tiff, pdf)
        PDDocument.load(pdf).use { doc ->
            assertEquals(1, doc.numberOfPages)
            // 1656 px at 200 dpi is 8.28 in, and 8.28 × 72 pt = 596.16 pt; likewise 2344 px gives
            // 11.72 in = 843.84 pt.
            assertEquals(596.16f, doc.getPage(0).mediaBox.width, 0.01f)
            assertEquals(843.84f, doc.getPage(0).mediaBox.height, 0.01f)
        }

        val missing = File(context.cacheDir, "missing.pdf")
        // Neither the TIFF nor the PDF exists; conversion writes nothing and decoding returns
        // null.
        library.tiffToPDF(File(context.cacheDir, "none.tif"), missing)
        assertFalse(missing.exists())
        assertNull(TiffUtils.decodeTiffWithCorrection(File(context.cacheDir, "none.tif").path))
    }

    @Test
    fun viewerCorrectsAspectOfUnequalDpi() {
        val tiff = File(context.cacheDir, "fax.tif")
        // 200 px at 200 dpi and 100 px at 100 dpi are both one inch, so the corrected bitmap
        // doubles its height to 200 and comes out square with aspect ratio 1.
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        org.beyka.tiffbitmapfactory.TiffSaver.saveBitmap(tiff.path, bitmap, org.beyka.tiffbitmapfactory.TiffSaver.SaveOptions().apply {
            compressionScheme = org.beyka.tiffbitmapfactory.CompressionScheme.CCITTFAX4
            xResolution = 200f
            yResolution = 100f
        })
        val image = TiffUtils.decodeTiffWithCorrection(tiff.path)!!
        assertEquals(listOf(200, 200), listOf(image.bitmap.width, image.bitmap.height))
        assertEquals(1f, image.aspectRatio)
    }
}
