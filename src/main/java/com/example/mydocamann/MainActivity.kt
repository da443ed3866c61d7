/*
 * Starts the app. On creation it launches the server-key fetch and a toast collector for
 * UiEventBus, then sets the Compose content. MyDocAmannApp builds the query objects from the
 * shared database and keeps two live unread-message flows as state for the bottom bar. It also
 * registers every route of the NavHost. Screens receive query objects and the NavController
 * directly, and the VerificationViewModel is created once above the NavHost and handed to both
 * routes that use it.
 */
package com.example.mydocamann

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import com.example.mydocamann.crypto.ServerKeys
import com.example.mydocamann.data.AppDatabase
import com.example.mydocamann.data.DatabaseManager
import com.example.mydocamann.ui.common.FilterManager
import com.example.mydocamann.ui.common.ToastEvent
import com.example.mydocamann.ui.common.UiEventBus
import com.example.mydocamann.ui.di.VerificationViewModelFactory
import com.example.mydocamann.ui.nav.AppNavBottomBar
import com.example.mydocamann.ui.nav.CameraScanDestination
import com.example.mydocamann.ui.nav.Destinations
import com.example.mydocamann.ui.nav.GoogleScanDestination
import com.example.mydocamann.ui.nav.MessageInputDestination
import com.example.mydocamann.ui.nav.MessageListDestination
import com.example.mydocamann.ui.nav.MessageShowRoute
import com.example.mydocamann.ui.nav.OssLicensesRoute
import com.example.mydocamann.ui.nav.PatientInputRoute
import com.example.mydocamann.ui.nav.PatientListDestination
import com.example.mydocamann.ui.nav.ProcessScanRoute
import com.example.mydocamann.ui.nav.SettingsRoute
import com.example.mydocamann.ui.nav.TiffViewerRoute
import com.example.mydocamann.ui.nav.VerificationRoute
import com.example.mydocamann.ui.patient.VerificationViewModel
import com.example.mydocamann.ui.settings.SettingsDataStore
import com.example.mydocamann.ui.theme.MyDocAmannTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The launcher activity: the app theme, the navigation graph and the bottom bar. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched in lifecycleScope and not awaited, so setContent runs at once and the fetch is
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch { ServerKeys.fetchPublicKeyFromServer(SettingsDataStore(applicationContext)) }
        // Shows the toasts that view models post on the event bus
        lifecycleScope.launch {
            // Collection is cancelled whenever the activity falls below STARTED and starts again
            // on return, so no toast is made for a stopped activity.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only ToastEvent is handled here; this collector passes over any other event type
                // on the bus.
                UiEventBus.events.collect { event ->
                    if (event is ToastEvent) Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        setContent {
            // Each onCreate, including after a configuration change, builds a new FilterManager
            // from the application context.
            MyDocAmannTheme { MyDocAmannApp(DatabaseManager.database, FilterManager(applicationContext)) }
        }
    }
}

@Composable
private fun MyDocAmannApp(database: AppDatabase, filterManager: FilterManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    val patients = database.patientQueries
    val messages = database.messageQueries
    val scans = database.scanQueries
    // Called outside the NavHost, so its owner is the activity, and the patient list and
    // verification routes get the same instance.
    val verificationViewModel: VerificationViewModel = viewModel(factory = VerificationViewModelFactory(patients))
    // remember keeps one flow across recompositions; without it each recomposition would build a
    // new query flow and restart collectAsState. Results are mapped on Dispatchers.IO, and the
    // list starts empty.
    val unreadPatientIds = remember { messages.getUnreadPatientIds().asFlow().mapToList(Dispatchers.IO) }
        .collectAsState(initial = emptyList())
    // Starts at 0 until the first count arrives.
    val totalUnreadMessages = remember { messages.countUnreadMessages().asFlow().mapToOne(Dispatchers.IO) }
        .collectAsState(initial = 0L)
    // A cursor of the kind openNextUnread advances. With ids [7, 9], the values 0, 1 and 2 open
    // patient 7, then 9, then 7 again, because the index is taken modulo the list size.
    val unreadIndex = remember { mutableStateOf(0) }
    // Builds a navArgument of LongType; an argument left out of a composable's list is read as a
    // string.
    val longArg = { name: String -> navArgument(name) { type = NavType.LongType } }

    // The Scaffold's padding goes to the NavHost so that screens are not drawn under the bottom
    // bar.
    Scaffold(bottomBar = {
        AppNavBottomBar(context, scope, unreadPatientIds, navController, unreadIndex, totalUnreadMessages)
    }) { padding ->
        NavHost(navController, startDestination = Destinations.PATIENT_LIST, modifier = Modifier.padding(padding)) {
            composable(Destinations.PATIENT_LIST) { PatientListDestination(it, patients, navController, verificationViewModel) }
            // patientId has no type here, so it stays a string, and the settings route can pass
            // the literal new to open a blank patient.
            composable("${Destinations.PATIENT_INPUT}/{patientId}") { PatientInputRoute(it, patients, messages, navController) }
            // Two route prefixes lead to the same screen. Both take a Long patientId and an
            // optional defaultToIn, which is false when the query part is left out:
            // MESSAGE_LIST/12 gives false, while MESSAGE_LIST/12?defaultToIn=true gives true.
            for (list in listOf(Destinations.MESSAGE_LIST, Destinations.MESSAGE_LIST_SCREEN)) {
                composable(
                    "$list/{patientId}?defaultToIn={defaultToIn}",
                    listOf(longArg("patientId"), navArgument("defaultToIn") { type = NavType.BoolType; defaultValue = false }),
                ) { MessageListDestination(messages, filterManager, patients, scans, navController)(this, it) }
            }
            // MessageInputDestination returns the content lambda, which is called with the
            // AnimatedContentScope receiver and the back stack entry; the message list and camera
            // scan routes use the same form.
            composable("${Destinations.MESSAGE_INPUT}/{patientId}", listOf(longArg("patientId"))) {
                MessageInputDestination(patients, messages, scans, navController)(this, it)
            }
            composable("${Destinations.MESSAGE_SHOW}/{messageId}", listOf(longArg("messageId"))) {
                MessageShowRoute(it, messages, scans, navController)
            }
            composable(Destinations.SETTINGS) {
                // The trailing lambda opens the patient input route with new as its id.
                SettingsRoute(it, navController) { navController.navigate("${Destinations.PATIENT_INPUT}/new") }
            }
            composable(Destinations.OSS_LICENSES) { OssLicensesRoute(it, navController) }
            composable("${Destinations.GOOGLE_SCAN_SCREEN}/{patientId}", listOf(longArg("patientId"))) {
                GoogleScanDestination(it, navController)
            }
            composable("${Destinations.CAMERA_SCAN_SCREEN}/{patientId}", listOf(longArg("patientId"))) {
                CameraScanDestination(navController)(this, it)
            }
            // imageUri here and filePath below are plain string arguments, each filling one path
            // segment.
            composable("${Destinations.PROCESS_SCAN}/{imageUri}") { ProcessScanRoute(it, navController) }
            // patientNumber is typed Long, while uid stays a string.
            composable("${Destinations.VERIFICATION_SCREEN}/{patientNumber}/{uid}", listOf(longArg("patientNumber"))) {
                VerificationRoute(it, patients, navController, verificationViewModel)
            }
            composable("${Destinations.TIFF_VIEWER}/{filePath}") { TiffViewerRoute(it, navController) }
        }
    }
}
