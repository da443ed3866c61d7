/*
 * Stand-in for org.beyka.tiffbitmapfactory (its native libtiff code can't load here): decodes
 * TIFF files through the JDK's javax.imageio TIFF support. Only the members the app calls exist.
 */
package org.beyka.tiffbitmapfactory

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory

object TiffBitmapFactory {

    enum class ImageConfig { ARGB_8888, RGB_565 }

    class Options {
        /** Only fill the out fields, decode no pixels. */
        var inJustDecodeBounds = false
        /** Page (TIFF directory) to decode. */
        var inDirectoryNumber = 0
        /** Decode every n-th pixel in both directions. */
        var inSampleSize = 1
        var inPreferredConfig = ImageConfig.ARGB_8888
        var outWidth = 0
        var outHeight = 0
        var outDirectoryCount = 0
        var outXResolution = 0f
        var outYResolution = 0f
    }

    @JvmStatic
    @JvmOverloads
    fun decodeFile(file: File, options: Options = Options()): Bitmap? {
        if (!file.isFile) return null
        ImageIO.createImageInputStream(file).use { input ->
            val reader = ImageIO.getImageReadersByFormatName("tiff").next()
            try {
                reader.input = input
                val page = options.inDirectoryNumber
                options.outDirectoryCount = reader.getNumImages(true)
                options.outWidth = reader.getWidth(page)
                options.outHeight = reader.getHeight(page)
                val directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(page))
                options.outXResolution = directory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION)?.getAsFloat(0) ?: 0f
                options.outYResolution = directory.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION)?.getAsFloat(0) ?: 0f
                if (options.inJustDecodeBounds) return null

                val param = reader.defaultReadParam
                if (options.inSampleSize > 1) param.setSourceSubsampling(options.inSampleSize, options.inSampleSize, 0, 0)
                val image = reader.read(page, param)
                val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                val bitmap = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
                return if (options.inPreferredConfig == ImageConfig.RGB_565) bitmap.copy(Bitmap.Config.RGB_565, false) else bitmap
            } catch (e: IOException) {
                return null // not a TIFF, or a broken one
            } finally {
                reader.dispose()
            }
        }
    }
}
