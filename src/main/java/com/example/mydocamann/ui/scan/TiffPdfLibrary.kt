package com.example.mydocamann.ui.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.beyka.tiffbitmapfactory.CompressionScheme
import org.beyka.tiffbitmapfactory.ResolutionUnit
import org.beyka.tiffbitmapfactory.TiffBitmapFactory
import org.beyka.tiffbitmapfactory.TiffSaver
import java.io.File
import java.io.IOException

// ---------------------------------------------------------------------------
// Hilfsklasse für das App-Format (A4)
// ---------------------------------------------------------------------------
class TiffPdfLibrary(private val context: Context) {

    // Eingestellte Auflösung (DPI) horizontal und vertikal
    private val hRes = 200f
    private val vRes = 200f

    /**
     * Wandelt eine Bitmap in einen S/W-CCITT4 TIFF um.
     * Skaliert das Bild auf A4-Format bei entsprechender DPI.
     */
    fun bitmapToBWTIFF_CCITT4(source: Bitmap, outputFile: File) {
        // A4 Maße in Pixel bei der eingestellten DPI, auf Vielfache von 8 aufgerundet
        val w = (hRes * 8.27).toInt().let { (it + 7) / 8 * 8 }
        // Example at hRes = vRes = 200: width 1654 rounds up to 1656, height 2338 rounds up to
        // 2344. The multiples of 8 keep every row on whole bytes for the 1-bit CCITT output.
        val h = (vRes * 11.69).toInt().let { (it + 7) / 8 * 8 }

        // 1. Skalieren des Original-Bildes
        val scaled = Bitmap.createScaledBitmap(source, w, h, true)

        // 2. Konvertierung zu S/W (für CCITT notwendig)
        val bw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bw)
        val paint = Paint()

        // Kontrast erhöhen und Bild entsättigen
        val matrix = ColorMatrix().apply {
            // After desaturation the matrix maps each grey value v to 2v - 127.5, clamped to
            // 0..255. So 64 becomes 0.5 and 191 becomes 254.5, which pushes midtones toward black
            // or white before the 1-bit encoding.
            setSaturation(0f)
            postConcat(ColorMatrix(floatArrayOf(
                2f, 0f, 0f, 0f, -127.5f,
                0f, 2f, 0f, 0f, -127.5f,
                0f, 0f, 2f, 0f, -127.5f,
                0f, 0f, 0f, 1f, 0f
            )))
        }
        paint.colorFilter = ColorMatrixColorFilter(matrix)
        canvas.drawBitmap(scaled, 0f, 0f, paint)

        // 3. TIFF Speichern mit Metadaten
        val saveOpts = TiffSaver.SaveOptions().apply {
            compressionScheme = CompressionScheme.CCITTFAX4
            // These values must match the hRes and vRes used for scaling. tiffToPDF and TiffUtils
            // read the page size and aspect ratio back from them.
            this.xResolution = hRes
            this.yResolution = vRes
            resUnit = ResolutionUnit.INCH
        }

        try {
            TiffSaver.saveBitmap(outputFile.absolutePath, bw, saveOpts)
        } finally {
            // createScaledBitmap may return the source itself. That bitmap belongs to the caller
            // and must not be recycled here.
            if (scaled != source) scaled.recycle()
            bw.recycle()
        }
    }

    /**
     * Konvertiert eine TIFF-Datei in ein PDF.
     * WICHTIG: Die PDF-Seitengröße wird aus der DPI berechnet, NICHT aus der Pixelbreite.
     */
    @Throws(IOException::class)
    fun tiffToPDF(inputFile: File, outputFile: File) {
        // PDFBox on Android needs its resources initialised before it creates a document. Calling
        // this again on each conversion is harmless.
        PDFBoxResourceLoader.init(context)

        val doc = PDDocument()
        // If the TIFF cannot be decoded, the function returns without writing outputFile. The
        // finally block still closes the document.
        try {
            // TIFF laden
            val bitmap = TiffBitmapFactory.decodeFile(inputFile) ?: return

            // WICHTIG: Seitengröße anhand der physikalischen DPI berechnen (72 PDF-Punkte pro Zoll).
            // Dies sorgt dafür, dass das PDF die physikalisch korrekte Größe hat.
            val pdfWidth = (bitmap.width / hRes) * 72f
            // Example: 1656 px at 200 dpi gives 8.28 in, times 72 is about 596 pt, which is
            // roughly A4 width.
            val pdfHeight = (bitmap.height / vRes) * 72f

            val page = PDPage(PDRectangle(pdfWidth, pdfHeight))
            doc.addPage(page)

            val pdImage = LosslessFactory.createFromImage(doc, bitmap)

            PDPageContentStream(doc, page).use { stream ->
                // Bild 1:1 in die Seite zeichnen
                stream.drawImage(pdImage, 0f, 0f, pdfWidth, pdfHeight)
            }

            // The bitmap is recycled only after saving, because the content stream is written out
            // during save.
            doc.save(outputFile)
            bitmap.recycle()
        } finally {
            doc.close()
        }
    }
}
