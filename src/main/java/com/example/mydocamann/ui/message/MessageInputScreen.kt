/*
 * Builds the screen for composing a message to one patient: a header with the patient's name and a
 * 2×2 choice of message type, a growing text field, and buttons that add scans from the gallery or
 * the camera screen. Text, type and error survive recreation through rememberSaveable, and scans
 * survive through scanListSaver. Text and type can be prefilled from the previous back-stack
 * entry's saved state, and camera results arrive as a "new_scan_path" LiveData on the current
 * entry. The top bar receives the MutableState holders themselves, not their values, so it reads
 * and writes the same text, type, error, copy flag and scan-list toggle as this screen. A layout
 * listener hides the header while the soft keyboard covers more than 15% of the root view.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.view.ViewTreeObserver
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.data.Scan
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.network.dto.AttachmentPayload
import com.example.mydocamann.ui.common.vibrateShort
import com.example.mydocamann.ui.nav.Destinations
import com.example.mydocamann.ui.scan.ParcelableScan
import com.example.mydocamann.ui.scan.toParcelable
import com.example.mydocamann.ui.scan.toScan
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each Scan is saved as a ParcelableScan in an ArrayList so it fits in the saved-instance bundle,
 * and restore maps back into a SnapshotStateList so later adds still trigger recomposition.
 */
private val scanListSaver = Saver<SnapshotStateList<Scan>, ArrayList<ParcelableScan>>(
    save = { list -> ArrayList(list.map { it.toParcelable() }) },
    restore = { it.map { parcelable -> parcelable.toScan() }.toMutableStateList() }
)

// Anzeigename der Datei hinter der Uri, sonst letzter Pfadteil
internal fun getFileName(context: Context, uri: Uri): String {
    var name: String? = null
    // For content URIs the name comes from the DISPLAY_NAME column of the first row; a missing
    // column gives index -1 and is skipped, and an empty cursor leaves name null.
    if (uri.scheme == "content") {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index != -1) {
                    name = it.getString(index)
                }
            }
        }
    }
    // Fallback takes the text after the last slash, e.g. "/storage/x/img.jpg" gives "img.jpg"; a
    // path with no slash is used whole, and a null path falls through to "attachment".
    if (name == null) {
        val path = uri.path
        val cut = path?.lastIndexOf('/')
        name = if (path != null && cut != -1) path.substring(cut!! + 1) else path
    }
    return name ?: "attachment"
}

// Liest die Scan-Datei ein und verpackt sie Base64-kodiert als Anhang
internal fun scanToAttachment(scan: Scan): AttachmentPayload {
    val uri = Uri.parse(scan.file_path)
    val path = if (uri.scheme == "file") uri.path else scan.file_path
    val file = File(path!!)
    // The whole file is read into memory, and NO_WRAP yields one Base64 line with no embedded
    // newlines.
    val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    // The MIME type depends only on the file-name suffix, compared case-insensitively; any suffix
    // not listed here is sent as application/octet-stream.
    val mimeType = when {
        file.name.endsWith(".jpg", ignoreCase = true) || file.name.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
        file.name.endsWith(".png", ignoreCase = true) -> "image/png"
        file.name.endsWith(".tif", ignoreCase = true) -> "image/tiff"
        file.name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
        else -> "application/octet-stream"
    }
    return AttachmentPayload(file.name, mimeType, base64)
}


/**
 * Shows the list icon with a small circular badge in the top-end corner holding the scan count;
 * the click vibrates first and then calls onClick.
 */
@Composable
internal fun MessageInputScreenScanCountButton(
    context: Context,
    count: Int,
    onClick: () -> Unit
) {
    Box(
        contentAlignment = Alignment.TopEnd
    ) {
        IconButton(
            onClick = {
                vibrateShort(context)  // Vibration beim Klick
                onClick()
            }
        ) {
            Icon(Icons.Default.List, contentDescription = "Dokumente")
        }

        // The badge appears only for a count of 1 or more, so zero shows the bare icon.
        if (count > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = count.toString(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun MessageInputScreen(
    patientId: Long,
    patientQueries: PatientQueries,
    messageQueries: MessageQueries,
    scanQueries: ScanQueries,
    navController: NavController,
    viewModel: MessageViewModel,
    onMessageSaved: (Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    // Text, type and error use rememberSaveable and survive rotation; showScanList and isCopy use
    // plain remember and reset to false when the screen is recreated.
    val messageTextState = rememberSaveable{ mutableStateOf("") }
    var messageText by messageTextState
    val selectedTypeState = rememberSaveable { mutableStateOf(MessageType.TERMINWUNSCH) }
    var selectedType by selectedTypeState
    val errorMsgState = rememberSaveable { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    val showScanListState = remember { mutableStateOf(false) }
    val showScanList by showScanListState
    val isCopyState = remember { mutableStateOf(false) }
    var isCopy by isCopyState
    var isKeyboardOpen by remember { mutableStateOf(false) }
    // derivedStateOf recomputes when the text changes, but readers recompose only when the result
    // flips between blank and non-blank.
    val messageIsBlank by remember { derivedStateOf { messageText.isBlank() } }
    // Keyed on patientId, so a new id reloads; the value is null until the query finishes and
    // stays null if no patient row matches. The query runs in the composition's coroutine with no
    // dispatcher switch.
    val patientState = produceState<Patient?>(null, patientId) {
        value = patientQueries.selectByPatientNumber(patientId).executeAsOneOrNull()
    }

    val scans = rememberSaveable(saver = scanListSaver) { mutableStateListOf<Scan>() }


    // Runs once each time the screen enters composition and reads the copy values that the
    // previous back-stack entry left in its saved state.
    LaunchedEffect(Unit) {
        val backEntry = navController.previousBackStackEntry
        val savedStateHandle = backEntry?.savedStateHandle

        val copiedText = savedStateHandle?.get<String>("copy_text")
        val copiedType = savedStateHandle?.get<String>("copy_type")

        if (copiedText != null) {
            isCopy = true
            messageText = copiedText

            // The type string is parsed to Int and matched against MessageType.value; a missing,
            // non-numeric or unknown value selects SONSTIGES.
            selectedType = copiedType?.toIntOrNull()
                ?.let { type -> MessageType.values().find { it.value == type } }
                ?: MessageType.SONSTIGES

            // Aufräumen:
            savedStateHandle.remove<String>("copy_text")
            // Removing both keys keeps a later recomposition or return to this screen from
            // applying the copy a second time.
            savedStateHandle.remove<String>("copy_type")
        }
    }


    // GetContent delivers null when the picker is cancelled, so nothing happens then; otherwise
    // the uri and the shared scans list go to importGalleryScan on the IO dispatcher.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            scope.launch(Dispatchers.IO) {
                importGalleryScan(context, uri, scans, patientId)
            }
        }
    }
    // This cast requires the composition's context to be the hosting activity itself; a wrapped
    // context throws ClassCastException here.
    val lifecycleOwner = LocalContext.current as LifecycleOwner

    // Hier registrieren wir einen Observer auf dem aktuellen BackStackEntry
    DisposableEffect(navController) {
        // The entry is captured once when the effect starts, so the LiveData belongs to this
        // screen's entry, not to whichever entry is current later.
        val currentBackStackEntry = navController.currentBackStackEntry
        val scanObserver = Observer<String?> { imagePath ->

            if (scans.none { it.file_path == imagePath }) {
                // New scans get id 0 and the current time in milliseconds, and they live only in
                // the in-memory list.
                scans.add(Scan(0L, patientId, imagePath!!, Date().time))
            }


            // wieder aufräumen
            navController.currentBackStackEntry?.savedStateHandle?.remove<String>("new_scan_path")
        }

        // The observer is bound to the activity lifecycle and removed when this composable leaves.
        val scanPath = currentBackStackEntry?.savedStateHandle?.getLiveData<String?>("new_scan_path")
        scanPath?.observe(lifecycleOwner, scanObserver)
        onDispose { scanPath?.removeObserver(scanObserver) }
    }

    DisposableEffect(view) {
        // The keyboard counts as open when the root height minus the visible frame's bottom
        // exceeds 15% of the root height, e.g. root 2400 px and bottom 1500 gives 900 > 360
        // (open), while bottom 2270 gives 130 < 360 (closed).
        val globalListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            isKeyboardOpen = screenHeight - rect.bottom > screenHeight * 0.15
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(globalListener)

        // The listener holds the view and the state setter, so it must be removed when the view
        // changes or the screen leaves.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(globalListener)
        }
    }

    // MessageInputTopBar returns a composable lambda, and the trailing () calls it right away
    // inside the topBar slot.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            MessageInputTopBar(context, navController, scans, patientId, patientState, messageTextState, errorMsgState,
                scope, selectedTypeState, messageQueries, scanQueries, onMessageSaved, showScanListState, isCopyState)()
        },
        contentWindowInsets = WindowInsets.systemBars
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {

            // The header is hidden while the keyboard is up, leaving the space to the weighted
            // text field.
            if (!isKeyboardOpen) {
                // Patient und Nachrichtentyp
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp)
                ) {
                    // Shows "Patient #id" while the patient is loading or when none is found.
                    Text(
                        text = patientState.value?.let { "${it.name} ${it.vorname}" }
                            ?: "Patient #$patientId",
                        style = MaterialTheme.typography.titleMedium
                    )
                    HorizontalDivider()
                    // Two columns of equal weight give a 2×2 grid; each radio button writes
                    // selectedType directly.
                    Row() {
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedType == MessageType.TERMINWUNSCH,
                                    onClick = { selectedType = MessageType.TERMINWUNSCH }
                                )

                                Text("Terminwunsch", modifier = Modifier.padding(start = 4.dp))

                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedType == MessageType.TERMINABSAGE,
                                    onClick = { selectedType = MessageType.TERMINABSAGE }
                                )
                                Text("Terminabsage", modifier = Modifier.padding(start = 4.dp))
                            }
                        }
                         Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedType == MessageType.REZEPT,
                                    onClick = { selectedType = MessageType.REZEPT }
                                )
                                Text("Rezept", modifier = Modifier.padding(start = 4.dp))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedType == MessageType.SONSTIGES,
                                    onClick = { selectedType = MessageType.SONSTIGES }
                                )
                                Text("Sonstiges", modifier = Modifier.padding(start = 4.dp))

                            }
                        }
                    }


                }
            }



            // Nachricht
            OutlinedTextField(
                value = messageText,
                onValueChange = {
                    messageText = it

                    if (errorMsg != null && it.isNotBlank()) {
                        // The error clears only once the new text has a non-whitespace character,
                        // so typing spaces keeps it. A blank field keeps a pink background, and
                        // the border turns red only while an error is shown and the text is blank.
                        errorMsg = null
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                label = { Text("Nachricht") },
                maxLines = Int.MAX_VALUE,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    containerColor = if (messageIsBlank) Color(0xFFFFE0E0) else Color.Transparent,
                    focusedBorderColor = if (errorMsg != null && messageIsBlank) Color.Red else MaterialTheme.colorScheme.primary,
                )
            )


            // Scans from the gallery or through the camera scan
            Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                // The gallery picker is limited to image MIME types.
                IconButton(onClick = { vibrateShort(context); galleryLauncher.launch("image/*") }) {
                    Icon(Icons.Default.Photo, contentDescription = "Bild aus Galerie")
                }
                // The camera route carries the patient id as a path segment after the camera
                // destination.
                IconButton(onClick = { vibrateShort(context); navController.navigate("${Destinations.CAMERA_SCAN_SCREEN}/$patientId") }) {
                    Icon(Icons.Default.CameraAlt, contentDescription = "Kamera-Scan")
                }
            }

            // The row appears only when the top bar has switched the list on and there is at least
            // one scan.
            if (showScanList && scans.isNotEmpty()) {

                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {

                    // Items are addressed by index into scans; both the content type and the item
                    // body are built from the same list.
                    items(scans.size, contentType = MessageInputScreenItemContentType(MessageInputScreenNullContentType, scans)) { index ->
                        ScanItemContent(scans, context)(this, index)
                    }
                }
            }

            // The error shown here is whatever the top bar or the text field last wrote into
            // errorMsgState.
            errorMsg?.let {
                Text(
                    it,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                )

            }

        }
    }
}
