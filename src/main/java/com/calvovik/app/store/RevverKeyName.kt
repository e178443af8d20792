/*
 * Turns an id into a name string: id 3 gives revver_3.
 */
package com.calvovik.app.store

private val revverKeyName = { id: Int -> "revver_$id" }
