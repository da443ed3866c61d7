/*
 * Wraps a one-argument function as a LiveData Observer. Equality and hashing go by the wrapped
 * function, so two adapters around the same function compare equal.
 */
package com.example.mydocamann.ui.message

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a function of one argument into a LiveData Observer.
 */
private class ObserverAdapter<T>(private val function: (T?) -> Unit) : Observer<T>,
    FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * The other object must also be an Observer and a FunctionAdapter, with an equal delegate.
     */
    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.functionDelegate

    override fun hashCode() = functionDelegate.hashCode()
}
