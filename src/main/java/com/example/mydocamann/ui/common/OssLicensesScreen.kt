package com.example.mydocamann.ui.common

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

@Composable
fun OssLicensesScreen(navController: NavController) {
    val context = LocalContext.current

    // Öffnet einmalig die Lizenz-Activity und verlässt diesen Bildschirm wieder
    LaunchedEffect(Unit) {
        // Setze den Activity-Titel
        OssLicensesMenuActivity.setActivityTitle("Open Source Lizenzen")

        // Starte die Activity
        val intent = Intent(context, OssLicensesMenuActivity::class.java)
        context.startActivity(intent)

        // Sofort wieder zurückgehen
        navController.popBackStack()
    }
}
