/*
 * Callback that calls dismissIncomingMessage with no arguments.
 */
package com.calvovik.app

private object DismissIncomingMessageAction: Function0<Unit> {
    override fun invoke() {
        dismissIncomingMessage()
    }
}
