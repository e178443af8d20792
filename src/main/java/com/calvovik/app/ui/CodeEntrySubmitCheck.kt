/*
 * Passes the entered code straight to AppCode.check and returns its result unchanged.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.AppCode

private fun checkEntered(entered: String): AppCode.Check = AppCode.check(entered)
