/*
 * Formats bytes as unsigned hex, so -1 gives "ff" and 10 gives "0a".
 */
package com.calvovik.app.store

/** uploadId 字节→两位小写 hex。 */
internal object UploadIdByteHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
