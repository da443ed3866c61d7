/*
 * Returned from a Compose DisposableEffect so that disposing the effect removes the given
 * global-layout listener from the view's tree observer.
 */
package com.example.mydocamann.ui.message

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class GlobalLayoutDisposable(

    private val view: View,

    private val listener: ViewTreeObserver.OnGlobalLayoutListener

) : DisposableEffectResult {

    override fun dispose() {

        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)

    }

}
