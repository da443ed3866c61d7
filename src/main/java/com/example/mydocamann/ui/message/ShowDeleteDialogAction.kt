/*
 * Click action that vibrates briefly and then raises the shared flag that shows the delete dialog.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.mydocamann.ui.common.vibrateShort

internal class ShowDeleteDialogAction(
    private val context: Context,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        vibrateShort(context)
        setShowDeleteDialog(showDeleteDialog, true)
    }
}
