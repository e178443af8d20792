/*
 * Bundles src, id and a ble flag into one comparable value.
 */
package com.calvovik.app.ui

internal data class PassObj(val src: Int, val id: Int, val ble: Boolean)
