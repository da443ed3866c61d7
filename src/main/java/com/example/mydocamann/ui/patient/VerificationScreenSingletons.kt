/*
 * Holds one cached lambda that wraps ConfirmButtonContent, created once when the object is first
 * used.
 */
package com.example.mydocamann.ui.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the verification screen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$VerificationScreenKt` {
  /**
   * Function3 puts the RowScope receiver before Composer and Int, which matches the RowScope.() ->
   * Unit type of ConfirmButtonContent.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 2038559743,
    tracked = false,
    block = ConfirmButtonContent
  ) as Function3<RowScope, Composer, Int, Unit>
}
