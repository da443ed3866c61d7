/*
 * Key function that ignores its item and always returns null.
 */
package com.example.mydocamann.ui.message

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
