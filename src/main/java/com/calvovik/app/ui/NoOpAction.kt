package com.calvovik.app.ui

/**
 * One shared, stateless handler; invoking it changes nothing.
 */
private object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
