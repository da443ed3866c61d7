/*
 * Holds the base route names used by the destination classes; arguments are appended after a
 * slash, for example PROCESS_SCAN plus an encoded URI or MESSAGE_LIST plus a patient id and query.
 */
package com.example.mydocamann.ui.nav

object Destinations {
    const val PATIENT_LIST = "patient_list"
    const val PATIENT_INPUT = "patient_input"
    const val MESSAGE_LIST = "message_list"
    const val MESSAGE_LIST_SCREEN = "message_list_screen"
    const val SETTINGS = "settings"
    const val OSS_LICENSES = "oss_licenses"
    const val MESSAGE_INPUT = "message_input"
    const val MESSAGE_SHOW = "message_show"
    const val GOOGLE_SCAN_SCREEN = "google_scan_screen"
    const val PROCESS_SCAN = "process_scan"
    const val VERIFICATION_SCREEN = "verification"
    const val TIFF_VIEWER = "tiff_viewer"
    const val CAMERA_SCAN_SCREEN = "camera_scan_screen"
}
