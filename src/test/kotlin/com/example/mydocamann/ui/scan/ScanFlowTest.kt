/*
 * Runs MainActivity's scan flow for one seeded patient. It makes two camera scans, one with a
 * manual threshold and one with Otsu's threshold on an EXIF-rotated photo, plus one
 * document-scanner scan; each is saved as a TIFF in the cache. A message with all scans is then
 * opened in the TIFF viewer. `scan` plays the device's part: it waits for a fresh intent-sender
 * request, runs DocumentScannerActivity on the file named by "documentscanner.image" and returns
 * its result to the app. Native graphics mode makes bitmaps, JPEG encoding and window drawing
 * produce real pixels.
 */
package com.example.mydocamann.ui.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.example.mydocamann.MainActivity
import com.example.mydocamann.TestServer
import com.example.mydocamann.await
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.resetDatabase
import com.google.mlkit.vision.documentscanner.DocumentScannerActivity
import java.io.File
import org.beyka.tiffbitmapfactory.TiffBitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanFlowTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    init {
        // Read only so the shared server exists before the activity starts.
        TestServer.server
        resetDatabase()
        // The patient is inserted with state 1, not the pending 2, so the list opens without
        // jumping to verification.
        DatabaseManager.database.patientQueries.insert(801, "Otto", "Ott", "08.08.1988", "o@example.org", 0, 1, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match on any node, so a label counts even when it holds more text.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A light page with a dark bar along its left edge; rotated by EXIF when asked. */
    private fun photo(name: String, rotate90: Boolean): File {
        // A 600×400 landscape page: a light grey ground with a dark bar 150 px wide down the left
        // side, so Otsu's threshold falls between the two greys.
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(225, 225, 215))
            Canvas(this).drawRect(0f, 0f, 150f, 400f, Paint().apply { color = Color.rgb(25, 25, 35) })
        }
        val file = File(context.filesDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Only the EXIF tag changes; the pixels stay landscape, so the bar moves only if the app
        // applies the orientation.
        if (rotate90) ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return file
    }

    /** Plays the device's part: the scanner activity runs and its result goes back to the app. */
    private fun scan(image: File, previousRequest: Any?) {
        // DocumentScannerActivity reads this property and copies that file as the scanned page.
        System.setProperty("documentscanner.image", image.path)
        val app = shadowOf(rule.activity)
        // Compares identity with the previous scan's request, so a stale request cannot start a
        // new scan.
        rule.await { app.lastIntentSenderRequest != null && app.lastIntentSenderRequest !== previousRequest }
        val request = app.lastIntentSenderRequest
        // Fires the PendingIntent; Robolectric records the started activity instead of running it.
        request.send()
        val scannerIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // `setup` runs onCreate, which copies the file, sets the result and finishes.
        val scanner = shadowOf(Robolectric.buildActivity(DocumentScannerActivity::class.java, scannerIntent).setup().get())
        // The result changes UI state, so it is delivered on the UI thread.
        rule.runOnUiThread { app.callOnActivityResult(request.requestCode, scanner.resultCode, scanner.resultIntent) }
    }

    /** The colour that the screen shows at the centre of the processed preview. */
    private fun previewCentre(): Int {
        val centre = rule.onNodeWithContentDescription("Verarbeitete Vorschau").fetchSemanticsNode().boundsInWindow.center
        val window = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Draws the whole window into the bitmap, so the pixel read next is what the screen shows
        // at the preview's centre.
        rule.runOnUiThread { window.draw(Canvas(screen)) }
        return screen.getPixel(centre.x.toInt(), centre.y.toInt())
    }

    /**
     * Picks the latest .tif by modification time; `!!` fails the test if the cache directory
     * cannot be listed.
     */
    private fun newestTiff() = context.cacheDir.listFiles { f -> f.name.endsWith(".tif") }!!.maxBy { it.lastModified() }

    @Test
    fun cameraAndScannerPagesReachComposeAsA4TiffAndOpenInTheViewer() {
        rule.onNodeWithText("Ott Otto").performClick()
        rule.onNodeWithContentDescription("Neue Nachricht").performClick()
        rule.waitForIdle()
        // Observer count taken before any scan and compared again after the third return.
        val lifecycleObservers = (rule.activity.lifecycle as LifecycleRegistry).observerCount

        // camera path with a manual threshold above the page's grey: the whole page turns black
        rule.onNodeWithContentDescription("Kamera-Scan").performClick()
        scan(photo("flat.jpg", rotate90 = false), null)
        // The label showing and the processing text gone mean the background processing has
        // finished.
        rule.await { shown("Adaptive Helligkeit") && !shown("Bild wird verarbeiten") } // processed off the main thread
        // Reads the first integer in the label's text as the Otsu threshold.
        val otsu = Regex("\\d+").find(rule.onNodeWithText("Adaptive Helligkeit", substring = true)
            .fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text)!!.value.toInt()
        // The bar's channels are about 25 to 35 and the page's about 215 to 225, so a threshold
        // between them separates the two.
        assertTrue("Otsu threshold $otsu", otsu in 20..200) // between the bar and the page
        // The toggle switches to manual mode; the slider is the only node with SetProgress, and
        // 250 lies above every channel of the page.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(250f) }
        rule.await { previewCentre() == Color.BLACK }
        rule.onNodeWithText("Speichern").performClick()
        rule.await { shown("Ott Otto") && !shown("Speichern") }
        val manual = newestTiff()
        val options = TiffBitmapFactory.Options().apply { inJustDecodeBounds = true }
        TiffBitmapFactory.decodeFile(manual, options)
        // The saved page is 1656×2344 px at 200 dpi on both axes, whatever the 600×400 source
        // size.
        assertEquals(listOf(1656, 2344), listOf(options.outWidth, options.outHeight))
        assertEquals(listOf(200f, 200f), listOf(options.outXResolution, options.outYResolution))
        // (1200, 1200) lies in the former light area and is still black, so the manual threshold
        // applied to the whole page.
        assertEquals(Color.BLACK, TiffBitmapFactory.decodeFile(manual)!!.getPixel(1200, 1200))

        // camera path with Otsu on a photo rotated by EXIF: the dark bar ends up along the top
        rule.onNodeWithContentDescription("Kamera-Scan").performClick()
        // Passing the last request makes `scan` wait for the one this click creates.
        scan(photo("rotated.jpg", rotate90 = true), shadowOf(rule.activity).lastIntentSenderRequest)
        rule.await { shown("Adaptive Helligkeit") && !shown("Bild wird verarbeiten") }
        rule.onNodeWithText("Speichern").performClick()
        rule.await { newestTiff() != manual && shown("Ott Otto") }
        val rotated = TiffBitmapFactory.decodeFile(newestTiff())!!
        // x 800 is mid-width; y 100 lies in the top band where the rotated bar ends up, and y 2000
        // lies in the light part near the bottom.
        assertEquals(Color.BLACK, rotated.getPixel(800, 100))
        assertEquals(Color.WHITE, rotated.getPixel(800, 2000))

        // document scanner: its page comes back as it is
        rule.onNodeWithContentDescription("Scanner öffnen").performClick()
        scan(photo("page.jpg", rotate90 = false), shadowOf(rule.activity).lastIntentSenderRequest)
        // Three scans so far: two from the camera and one from the scanner.
        rule.await { shown("3") } // scan count
        assertEquals(lifecycleObservers, (rule.activity.lifecycle as LifecycleRegistry).observerCount) // none left per return
        rule.onNodeWithContentDescription("Dokumente").performClick()
        rule.await { rule.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("Scan Vorschau"))).fetchSemanticsNodes().size == 2 }

        // the saved message's TIFF opens in the viewer with the page's aspect
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) {
            it(androidx.compose.ui.text.AnnotatedString("Befunde anbei"))
        }
        rule.onNodeWithContentDescription("Nachricht speichern").performClick()
        // Excluding SetText matches the saved list entry and not the input field that still shows
        // the same text.
        val listRow = hasText("Befunde anbei") and !androidx.compose.ui.test.hasSetTextAction()
        rule.await { rule.onAllNodes(listRow).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(listRow).performClick()
        rule.await { shown("Angehängte Scans") }
        val thumbnails = rule.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("Scan Vorschaubild")))
        // One thumbnail per attached scan, so three.
        rule.await { thumbnails.fetchSemanticsNodes().size == 3 }
        thumbnails[0].performClick()
        rule.await { rule.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("TIFF-Seite"))).fetchSemanticsNodes().isNotEmpty() }
        val page = rule.onNodeWithContentDescription("TIFF-Seite").fetchSemanticsNode().boundsInRoot
        // 1656 / 2344 ≈ 0.707; the displayed page keeps that ratio within 0.01.
        assertEquals(1656f / 2344f, page.width / page.height, 0.01f)
        rule.onNodeWithText("TIFF-Ansicht").assertExists()
    }
}
