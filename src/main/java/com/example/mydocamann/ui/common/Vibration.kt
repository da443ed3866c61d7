package com.example.mydocamann.ui.common

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short haptic feedback for a tap; does nothing on devices without a vibrator.
 */
fun vibrateShort(context: Context, millis: Long = 50) {
    // Returns quietly when the service is missing, and does nothing when the device has no
    // vibrator.
    val vibrator = context.getSystemService(Vibrator::class.java) ?: return
    if (vibrator.hasVibrator()) {
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
