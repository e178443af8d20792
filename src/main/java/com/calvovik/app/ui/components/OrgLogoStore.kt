package com.calvovik.app.ui.components

import android.content.Context
import com.calvovik.app.net.Net
import com.calvovik.app.net.NetRoute
import java.io.File
import java.util.Collections
import okhttp3.Request

/** Persistent org logo store: keeps each logo as a plain file in the app's files dir,
 *  together with the URL it was downloaded from, and re-downloads in the background
 *  whenever the remote URL differs from the stored one. */
object OrgLogoStore {
    // Org ids with a download in flight, so each org has at most one download at a time.
    private val busy = Collections.synchronizedSet(mutableSetOf<Int>())

    fun ensure(ctx: Context, orgId: Int, remote: String?): String? {
        val dir = File(ctx.filesDir, "org_logos").apply { mkdirs() }
        val file = File(dir, "$orgId.png")
        val srcFile = File(dir, "$orgId.src")
        // A missing or unreadable .src file counts as no source, so any non-null URL triggers a
        // fetch.
        val cachedSrc = runCatching { srcFile.readText() }.getOrNull()
        // Re-fetch whenever the logo URL differs from the one the stored file came from.
        if (remote != null && cachedSrc != remote && busy.add(orgId)) {
            // busy.add returns false while this org's fetch runs, so repeat calls start nothing.
            Thread { fetch(remote, orgId, file, srcFile) }.start()
        }
        // The old file is still returned during a refresh, and an empty file counts as absent.
        return if (file.exists() && file.length() > 0) file.absolutePath else null
    }

    private fun fetch(url: String, orgId: Int, file: File, srcFile: File) {
        try {
            val req = Request.Builder().url(url).build()
            NetRoute.client(Net.rest).newCall(req).execute().use { r ->
                val body = r.body
                if (r.isSuccessful && body != null) {
                    // The image is written before its URL, so a failure in between leaves the two
                    // mismatched and the next call refetches.
                    file.writeBytes(body.bytes())
                    srcFile.writeText(url)
                }
            }
        } catch (_: Throwable) {
            // Failures are ignored; a later call retries.
        } finally { busy.remove(orgId) }
    }
}
