/*
 * Logs each outgoing HTTP call under the tag OkHttp: method, URL, headers and the body as UTF-8
 * text before passing it on, then the response code and URL afterwards.
 */
package com.example.mydocamann.network

import android.util.Log

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer

class NetworkLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Request-Body extrahieren und protokollieren
        val requestBody: RequestBody? = request.body
        // Writing into an okio Buffer turns the body into a String for the log. A null body logs
        // the placeholder {EMPTY BODY}.
        val sentBody: String = requestBody?.let {
            val buffer = Buffer()
            it.writeTo(buffer)
            buffer.readUtf8()
        } ?: "{EMPTY BODY}"

        Log.d("OkHttp", "--> ${request.method} ${request.url}")
        Log.d("OkHttp", "--> HEADERS: ${request.headers}")
        Log.d("OkHttp", "--> BODY: $sentBody")

        // Leite den Request an die nächste Stufe in der Kette weiter
        val response = chain.proceed(request)

        Log.d("OkHttp", "<-- ${response.code} ${response.request.url}")
        return response
    }
}
