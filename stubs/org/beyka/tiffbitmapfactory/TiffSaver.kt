/*
 * Stand-in for org.beyka.tiffbitmapfactory's TiffSaver and its enums: writes a bitmap as a TIFF
 * through the JDK's javax.imageio TIFF writer (CCITT T.6 for CCITTFAX4, a 1-bit image at the
 * middle grey threshold), with the resolution tags. Only the members the app calls exist.
 */
package org.beyka.tiffbitmapfactory

import android.graphics.Bitmap
import android.graphics.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory
import javax.imageio.plugins.tiff.TIFFField
import javax.imageio.plugins.tiff.TIFFTag

enum class CompressionScheme { NONE, CCITTFAX4 }

enum class ResolutionUnit(val tiffValue: Int) { NONE(BaselineTIFFTagSet.RESOLUTION_UNIT_NONE), INCH(BaselineTIFFTagSet.RESOLUTION_UNIT_INCH) }

object TiffSaver {

    class SaveOptions {
        var compressionScheme = CompressionScheme.NONE
        var xResolution = 72f
        var yResolution = 72f
        var resUnit = ResolutionUnit.INCH
    }

    @JvmStatic
    fun saveBitmap(destinationPath: String, bitmap: Bitmap, options: SaveOptions): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val bilevel = options.compressionScheme == CompressionScheme.CCITTFAX4
        val image = BufferedImage(w, h, if (bilevel) BufferedImage.TYPE_BYTE_BINARY else BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixels[y * w + x]
            val rgb = if (!bilevel) c and 0xFFFFFF
            else if ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 128) 0 else 0xFFFFFF
            image.setRGB(x, y, rgb)
        }

        val writer = ImageIO.getImageWritersByFormatName("tiff").next()
        try {
            val param = writer.defaultWriteParam
            if (bilevel) {
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionType = "CCITT T.6"
            }
            val directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param))
            val tags = BaselineTIFFTagSet.getInstance()
            fun rational(tag: Int, value: Float) = TIFFField(tags.getTag(tag), TIFFTag.TIFF_RATIONAL, 1,
                arrayOf(longArrayOf(Math.round(value * 100.0), 100L)))
            directory.addTIFFField(rational(BaselineTIFFTagSet.TAG_X_RESOLUTION, options.xResolution))
            directory.addTIFFField(rational(BaselineTIFFTagSet.TAG_Y_RESOLUTION, options.yResolution))
            directory.addTIFFField(TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), options.resUnit.tiffValue.toLong()))

            val file = File(destinationPath)
            file.delete()
            ImageIO.createImageOutputStream(file).use { output ->
                writer.output = output
                writer.write(null, IIOImage(image, null, directory.asMetadata), param)
            }
            return true
        } finally {
            writer.dispose()
        }
    }
}
