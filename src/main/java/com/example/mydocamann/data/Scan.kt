/*
 * One scan row, linking a stored file path and timestamp to a message.
 */
package com.example.mydocamann.data

data class Scan(
    val id: Long,
    val message_id: Long,
    val file_path: String,
    val timestamp: Long
)
