/*
 * Bundles an integer type code with a payload string and a public-key string.
 */
package com.example.mydocamann.network.dto

data class Base64Request(
    val typ: Int,
    val payload: String,
    val pubKey: String
)
