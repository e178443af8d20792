/*
 * Formats one byte as two lowercase hex digits for use as a mapping function; negative bytes print
 * unsigned, so -1 gives ff.
 */
package com.calvovik.app.ui

private object ByteToHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
