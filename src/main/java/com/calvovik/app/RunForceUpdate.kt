/*
 * Callback that captures update info, source, package name and context, then passes them unchanged
 * to performForceUpdate when invoked.
 */
package com.calvovik.app

import android.content.Context

import com.calvovik.app.data.ForceUpdateInfo

internal class RunForceUpdate(
    private val info: ForceUpdateInfo,
    private val source: String,
    private val pkg: String,
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() { performForceUpdate(info, source, pkg, ctx) }
}
