/*
 * Application entry point that runs once when the process starts. It first initializes Firebase,
 * logging any failure and carrying on, then initializes the app's DatabaseManager. Finally it
 * makes sure a Firebase user exists, signing in anonymously when no user is cached.
 */
package com.example.mydocamann

import android.app.Application
import android.util.Log
import com.example.mydocamann.data.DatabaseManager
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

class MyDocAmannApplication : Application() {
    override fun onCreate() {
        super.onCreate()


        try {
            FirebaseApp.initializeApp(this)
            Log.d("Auth", "Firebase erfolgreich initialisiert")
        } catch (e: Exception) {
            Log.e("Auth", "Firebase Initialisierungsfehler: ${e.message}")
        }

        // This runs after the Firebase attempt whether or not that attempt succeeded.
        DatabaseManager.initialize(this)

        // Automatischer anonymer Login
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser == null) {
            // Sign-in is asynchronous, so onCreate returns before it completes and the uid is only
            // known inside the listeners. A failure is only logged and is not retried here.
            mAuth.signInAnonymously()
                .addOnSuccessListener { result ->
                    val uid = result.user?.uid
                    Log.d("Auth", "Erfolgreich anonym angemeldet. UID: $uid")
                }
                .addOnFailureListener { exception ->
                    // Fehlermeldung ausgeben
                    Log.e("Auth", "Anonymer Login fehlgeschlagen: ${exception.message}")
                }
        } else {
            Log.d("Auth", "Bereits angemeldet als: ${mAuth.currentUser?.uid}")
        }
    }
}
