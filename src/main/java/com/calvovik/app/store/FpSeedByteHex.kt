/*
 * Formats bytes as unsigned hex, so -1 gives "ff" and 10 gives "0a".
 */
package com.calvovik.app.store

/** 字节→两位小写 hex;供 Prefs.fpSeed。 */
internal object FpSeedByteHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
