/*
 * Maps a list index to its item's key; the index must be within items.
 */
package com.example.mydocamann.ui.message

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
