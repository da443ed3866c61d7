/*
 * Adds the current Firebase user's ID token as an auth query parameter to every OkHttp request.
 * The token is refreshed and awaited synchronously on the thread running the call. If no user is
 * signed in, the token is null or fetching fails, the original request is sent unchanged.
 */
package com.example.mydocamann.network

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import okhttp3.Interceptor
import okhttp3.Response

class FirebaseAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        try {
            val currentUser = FirebaseAuth.getInstance().currentUser
            val authToken = if (currentUser != null) {
                // Zwingt das SDK zur Rückgabe des echten Tokens
                Tasks.await(currentUser.getIdToken(true)).token
            } else {
                null
            }

            if (authToken != null) {
                val newUrl = request.url.newBuilder()
                    .addQueryParameter("auth", authToken)
                    .build()
                return chain.proceed(request.newBuilder().url(newUrl).build())
            }
        } catch (e: Exception) {
            // The failure is only logged, so the request still goes out, just without
            // authentication.
            Log.w("FirebaseAuthInterceptor", "Error getting Firebase auth token.", e)
        }

        return chain.proceed(request)
    }
}
