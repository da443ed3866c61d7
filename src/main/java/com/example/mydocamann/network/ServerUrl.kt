package com.example.mydocamann.network

/**
 * Base URL of one of the practice's servers. The system property "mydocamann.server" points every
 * client at another host (this machine, for runs and tests); without it the default is used.
 */
fun serverUrl(default: String): String = System.getProperty("mydocamann.server") ?: default
