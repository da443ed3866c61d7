/*
 * A shared callback object that does nothing when it is invoked.
 */
package com.example.mydocamann.ui.message

internal object MessageInputScreenNoOpAction : () -> Unit {

    override fun invoke() {
    }
}
