/*
 * Gives every item a null content type, whatever item it receives.
 */
package com.example.mydocamann.ui.message

object MessageInputScreenNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
