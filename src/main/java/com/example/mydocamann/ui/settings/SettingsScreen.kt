/*
 * Shows the app's settings screen: three boolean preferences are read as flows from a
 * SettingsDataStore and shown as switches, and each toggle writes the new value back in a
 * coroutine. A switch's checked state comes from the collected flow, so the switch moves only
 * after the store emits the value that was written. Two plain entries either call the caller's
 * onManualRegister or navigate to the licenses destination. The back arrow pops the back stack,
 * and the version line closes the list. Each switch and entry row is followed by a
 * HorizontalDivider.
 */
package com.example.mydocamann.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.mydocamann.BuildConfig
import com.example.mydocamann.R
import com.example.mydocamann.ui.nav.Destinations
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(navController: NavController, onManualRegister: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store for the screen's time in the composition instead of building a new
    // one on each recomposition.
    val settings = remember { SettingsDataStore(context) }
    val scope = rememberCoroutineScope()
    // Until the store's first emission, the switches show these initial values: web service on,
    // the other two off.
    val useWebService by settings.useWebService.collectAsState(initial = true)
    val showSystemMessages by settings.showSystemMessages.collectAsState(initial = false)
    val backgroundVerification by settings.isBackgroundVerificationEnabled.collectAsState(initial = false)

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Einstellungen") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Zurück")
                }
            }
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            SettingSwitch("Webservice verwenden (aus: Echtzeit-Datenbank)", useWebService) {
                // The setter runs in the screen's coroutine scope, which Compose cancels when the
                // screen leaves the composition.
                scope.launch { settings.setUseWebService(it) }
            }
            SettingSwitch("Systemnachrichten anzeigen", showSystemMessages) {
                scope.launch { settings.setShowSystemMessages(it) }
            }
            SettingSwitch("Verifizierung im Hintergrund", backgroundVerification) {
                scope.launch { settings.setBackgroundVerificationEnabled(it) }
            }
            // The click is handed straight to the caller; this screen does no navigation of its
            // own for it.
            SettingEntry("Patient manuell registrieren", onManualRegister)
            SettingEntry("Open-Source-Lizenzen") { navController.navigate(Destinations.OSS_LICENSES) }
            Text(
                stringResource(R.string.app_version_display, BuildConfig.VERSION_NAME),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // weight(1f) gives the label all the width that is left over, which pushes the switch to the
    // row's end.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
    HorizontalDivider()
}

@Composable
private fun SettingEntry(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area around the text also takes the tap.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp))
    HorizontalDivider()
}
