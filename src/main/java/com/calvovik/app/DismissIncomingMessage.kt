package com.calvovik.app

/** Убрать всплывашку входящего сообщения. */
internal object DismissIncomingMessage : () -> Unit {
    override fun invoke() {
        // Stateless, so one shared instance can serve as the callback.
        dismissIncomingMessage()
    }
}
