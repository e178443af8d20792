/*
 * Holds a depth and a remaining pool count as one value.
 */
package com.calvovik.app.ui

internal data class PassAllow(val depth: Int, val poolLeft: Int)
