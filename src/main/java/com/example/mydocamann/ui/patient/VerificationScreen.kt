/*
 * Shows the patient verification screen in one of two modes, chosen by a stored setting. In the
 * event-driven mode, the screen waits for VerificationEvent values from UiEventBus, turns them
 * into RtdbScreenState and falls back to a timeout after 30 seconds. In the polling mode, the
 * screen starts verification in VerificationViewModel and renders its VerificationState. Most
 * outcomes pop the back stack after a fixed delay through a LaunchedEffect placed inside the
 * branch that shows the result. Event-driven failures are the exception and stay open until the
 * user presses the button.
 */
package com.example.mydocamann.ui.patient

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.common.UiEventBus
import com.example.mydocamann.ui.settings.SettingsDataStore
import kotlinx.coroutines.delay

/**
 * useWebService reads false until the settings flow emits. The event-driven content is therefore
 * composed first and is swapped for polling content only once a stored true arrives.
 */
@Composable
fun VerificationScreen(
    patientNumber: Long,
    uid: String,
    patientQueries: PatientQueries,
    navController: NavController,
    viewModel: VerificationViewModel
) {
    val context = LocalContext.current
    // remember keeps one SettingsDataStore instance across recompositions, so collectAsState does
    // not resubscribe to a new flow on every recomposition.
    val dataStore = remember { SettingsDataStore(context) }
    val useWebService by dataStore.useWebService.collectAsState(initial = false)

    if (useWebService) {
        PollingVerificationContent(patientNumber, uid, navController, viewModel, context)
    } else {
        RtdbVerificationContent(navController)
    }
}

@Composable
fun RtdbVerificationContent(navController: NavController) {
    // The MutableState holder is kept separately so that RtdbEventCollector writes to the same
    // state object that the delegated screenState reads.
    val screenStateHolder = remember { mutableStateOf<RtdbScreenState>(RtdbScreenState.Waiting) }
    var screenState by screenStateHolder

    // Ohne Antwort innerhalb von 30 Sekunden gilt die Verifizierung als fehlgeschlagen
    LaunchedEffect(screenState) {
        // This effect is keyed on screenState, so any change cancels the pending delay and
        // restarts it. For example, a Success arriving after 10 seconds means the 30-second
        // timeout never fires. The second check re-reads the state before it writes TimeOut.
        if (screenState is RtdbScreenState.Waiting) {
            delay(30000L)
            if (screenState is RtdbScreenState.Waiting) {
                screenState = RtdbScreenState.TimeOut(message = "Zeit\u00FCberschreitung")
            }
        }
    }

    LaunchedEffect(Unit) {
        // The Unit key keeps one collector running for as long as this content is composed. A
        // later event can therefore still replace a result that is already shown.
        UiEventBus.events.collect(RtdbEventCollector(screenStateHolder))
    }

    // RTDB: Einfache Anzeige basierend auf RTDB-Events
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Binding the state to a val lets each branch use smart casts to reach its payload or
        // message.
        when (val state = screenState) {
            is RtdbScreenState.Waiting -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Verifizierung l\u00E4uft...", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(16.dp))
                Text("Warte auf Best\u00E4tigung vom Server.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
            is RtdbScreenState.Success -> {
                Text("Erfolgreich!", color = Color(0xFF4CAF50), style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.verificationResponsePayload.resulttext, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                // A keyed-on-Unit effect inside a branch starts when the branch enters composition
                // and is cancelled if the state leaves it. A success closes the screen after 4
                // seconds.
                LaunchedEffect(Unit) {
                    delay(4000)
                    navController.popBackStack()
                }
            }
            is RtdbScreenState.Failure -> {
                Text("Fehlgeschlagen", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.verificationResponsePayload.resulttext, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(24.dp))
                // A failure has no timed close; only this button pops the back stack.
                Button(onClick = { navController.popBackStack() }, content = ConfirmButtonContent)
            }
            is RtdbScreenState.TimeOut -> {
                Text("Verbindungsfehler", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                // A timeout closes the screen after 3 seconds.
                LaunchedEffect(Unit) {
                    delay(3000)
                    navController.popBackStack()
                }
            }
        }
    }
}

/**
 * The Context is passed in only to build this function's own SettingsDataStore for the background
 * setting.
 */
@Composable
fun PollingVerificationContent(
    patientNumber: Long,
    uid: String,
    navController: NavController,
    viewModel: VerificationViewModel,
    context: Context
) {
    val verificationState by viewModel.verificationState.collectAsState()

    val dataStore = remember { SettingsDataStore(context) }
    // The default of false keeps the screen open until the stored setting has been read.
    val isBackgroundEnabled by dataStore.isBackgroundVerificationEnabled.collectAsState(initial = false)

    LaunchedEffect(Unit) {
        // Verification starts once each time this content enters composition, not on
        // recomposition.
        viewModel.startVerification(patientNumber, uid)
    }

    // Bei aktivierter Hintergrundverifizierung wird der Bildschirm geschlossen
    LaunchedEffect(isBackgroundEnabled, verificationState) {
        // The effect re-runs whenever either key changes. With background verification on, it pops
        // the back stack on its first run, right after verification has been started, whatever the
        // state is.
        if (isBackgroundEnabled) {
            navController.popBackStack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Waiting and Polling both show the spinner. Polling always adds its message, while
        // Waiting adds a line only when it has a debug message.
        when (val state = verificationState) {
            is VerificationState.Waiting -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Verifizierung l\u00E4uft...", style = MaterialTheme.typography.titleLarge)
                // The debug line and its spacer are composed only when debugMessage is non-null.
                state.debugMessage?.let { debugMessage ->
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(debugMessage, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
            is VerificationState.Polling -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Verifizierung l\u00E4uft...", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(16.dp))
                Text(state.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
            is VerificationState.Success -> {
                Text("Erfolgreich!", color = Color(0xFF4CAF50), style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                // A polling success closes after 3 seconds, one second sooner than the
                // event-driven success.
                LaunchedEffect(Unit) {
                    delay(3000)
                    navController.popBackStack()
                }
            }
            is VerificationState.Failure -> {
                Text("Fehlgeschlagen", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(state.message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                state.debugMessage?.let { debugMessage ->
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(debugMessage, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
                // Unlike the event-driven failure, a polling failure closes on its own after 5
                // seconds, with no button.
                LaunchedEffect(Unit) {
                    delay(5000)
                    navController.popBackStack()
                }
            }
        }
    }
}
