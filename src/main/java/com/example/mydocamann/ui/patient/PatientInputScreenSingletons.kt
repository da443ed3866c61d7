/*
 * Wraps eight composable blocks, each in one ComposableLambda with its own fixed integer key, and
 * exposes each as a plain function that takes a Composer and an Int. The object is set up once, on
 * first access, so every caller reuses the same instance instead of building a new lambda on each
 * composition.
 */
package com.example.mydocamann.ui.patient

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the patient input screen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PatientInputScreenKt` {
  /**
   * The cast is unchecked because composableLambdaInstance returns a ComposableLambda, which is
   * only checked against the generic function interface. With tracked false, the block given here
   * is the only block this lambda ever gets.
   */
  internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -501908085,
    tracked = false,
    block = PatientNumberLabel
  ) as Function2<Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 1338198684,
    tracked = false,
    block = VornameLabel
  ) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 181559475,
    tracked = false,
    block = NachnameLabel
  ) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 529808156,
    tracked = false,
    block = GeburtsdatumLabel
  ) as Function2<Composer, Int, Unit>

  /**
   * The icon blocks are wrapped the same way as the label blocks; only the key and the block
   * change.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1343405381,
    tracked = false,
    block = DatePickerIcon
  ) as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1708194963,
    tracked = false,
    block = EmailLabel
  ) as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 302323376,
    tracked = false,
    block = BackIcon
  ) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 1078348378,
    tracked = false,
    block = SaveIcon
  ) as Function2<Composer, Int, Unit>
}
