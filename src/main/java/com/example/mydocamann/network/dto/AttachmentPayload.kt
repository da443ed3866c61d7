/*
 * Holds one attachment's filename, MIME type and content as plain strings.
 */
package com.example.mydocamann.network.dto

data class AttachmentPayload(
    val filename: String,
    val mimeType: String,
    val content: String
)
