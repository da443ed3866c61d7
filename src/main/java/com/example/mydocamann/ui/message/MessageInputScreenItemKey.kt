package com.example.mydocamann.ui.message

/**
 * Maps a list index to the key of the item at that index.
 */
class MessageInputScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    /**
     * Throws if index is outside the items list; callers pass valid indices only.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
