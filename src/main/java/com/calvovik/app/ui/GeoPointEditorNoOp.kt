/*
 * A position-and-corridors callback that ignores both arguments, for callers that need a callback
 * with no effect.
 */
package com.calvovik.app.ui

import com.calvovik.app.store.Prefs

/**
 * استدعاء فارغ لا يفعل شيئاً.
 */
object GeoPointEditorNoOp : (Pair<Double, Double>?, List<List<Prefs.GeoPoint>>) -> Unit {
    override fun invoke(position: Pair<Double, Double>?, corridors: List<List<Prefs.GeoPoint>>) {}
}
