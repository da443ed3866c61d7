/*
 * Gson fills this one-string holder from the JSON field "pubserverkey".
 */
package com.example.mydocamann.crypto

import com.google.gson.annotations.SerializedName

data class KeyResponse(
    @SerializedName("pubserverkey") val pubserverkey: String
)
