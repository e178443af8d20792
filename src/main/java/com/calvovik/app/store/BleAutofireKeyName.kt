/*
 * Builds a per-id name string: id 5 gives ble_autofire_at_5.
 */
package com.calvovik.app.store

private val bleAutofireKeyName = { id: Int -> "ble_autofire_at_$id" }
