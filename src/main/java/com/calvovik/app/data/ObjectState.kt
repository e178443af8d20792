/*
 * Last known position, when it was updated and which channel reported it.
 */
package com.calvovik.app.data

data class ObjectState(
    val position: ObjectPosition,
    val updatedAt: Long,
    val source: Source
) {
    enum class Source { WS, BLE }
}
