/*
 * Assigns each message category a stored integer code. labelFor turns such a code, given as a
 * string, into a German display label.
 */
package com.example.mydocamann.ui.message

enum class MessageType(val value: Int) {
    TERMINWUNSCH(0),
    REZEPT(1),
    TERMINABSAGE(2),
    SONSTIGES(3);

    companion object {
        fun labelFor(value: String): String {
            // Input that is not an integer or matches no code falls to the default, so "7" and
            // "abc" both give "Unbekannt".
            return when (value.toIntOrNull()) {
                TERMINWUNSCH.value -> "Terminwunsch"
                REZEPT.value -> "Rezept"
                TERMINABSAGE.value -> "Terminabsage"
                SONSTIGES.value -> "Sonstiges"
                else -> "Unbekannt"
            }
        }
    }
}
