/*
 * Movement state of an object, parsed from lowercase status strings.
 */
package com.calvovik.app.data

enum class ObjectPosition {
    OPEN, CLOSED, OPENING, CLOSING, UNKNOWN;

    /**
     * Treats a movement in progress toward open as open.
     */
    val openish get() = this == OPEN || this == OPENING

    companion object {
        /**
         * UNKNOWN is never produced here; null or unrecognized text yields null.
         */
        fun parse(s: String?): ObjectPosition? = when (s) {
            "open" -> OPEN
            "closed" -> CLOSED
            "opening" -> OPENING
            "closing" -> CLOSING
            else -> null
        }
    }
}
