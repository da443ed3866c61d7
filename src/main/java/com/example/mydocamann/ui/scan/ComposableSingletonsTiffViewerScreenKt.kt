package com.example.mydocamann.ui.scan

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the composable lambdas used by `TiffViewerScreen.kt` as single shared
 * instances, so they are not re-created on every recomposition of the screen.
 */
object `ComposableSingletons$TiffViewerScreenKt` {

    /**
     * Each property wraps one stateless lambda once at class load. The integer is the key Compose
     * uses to identify this lambda's group, and false means it is not tracked, so its contents are
     * never recomposed through this instance.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1357203249, false, `ComposableSingletons$TiffViewerScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The cast to Function2 lets call sites invoke the instance as a plain (Composer, Int)
     * composable function.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(740835792, false, `ComposableSingletons$TiffViewerScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1304901466, false, `ComposableSingletons$TiffViewerScreenKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1157541905, false, `ComposableSingletons$TiffViewerScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

}
