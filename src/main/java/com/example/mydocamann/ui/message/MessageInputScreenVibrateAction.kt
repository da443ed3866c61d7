/*
 * A callback that calls vibrateShort with its held context on each invocation.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import com.example.mydocamann.ui.common.vibrateShort

internal class MessageInputScreenVibrateAction(
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        vibrateShort(context)
    }
}
