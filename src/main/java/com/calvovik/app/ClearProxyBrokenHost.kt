/*
 * Callback that clears the recorded broken proxy host in shared state, using null.
 */
package com.calvovik.app

import com.calvovik.app.data.AppState

internal object ClearProxyBrokenHost : () -> Unit { override fun invoke() { AppState.proxyBrokenHost.value = null } }
