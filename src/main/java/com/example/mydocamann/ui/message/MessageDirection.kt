/*
 * Two-constant enum, OUT or IN, carrying no other data.
 */
package com.example.mydocamann.ui.message

enum class MessageDirection {
    /**
     * Declaration order sets ordinals: OUT is 0, IN is 1.
     */
    OUT,
    IN
}
