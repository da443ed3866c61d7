package com.example.mydocamann.ui.message

/**
 * Maps a list index to the content type of the item at that index.
 */
class MessageInputScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * Like the key mapper, the index must lie within items or this throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
