/*
 * Formats a byte as two zero-padded lowercase hex digits: 10 gives 0a, and -1 gives ff.
 */
package com.calvovik.app.ui

object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
