package com.calvovik.app.ui.components

/** Состояние встроенного потока камеры: загрузка, показан, ошибка с текстом. */
internal sealed class StreamStatus {
    object Loading : StreamStatus()
    object Ok : StreamStatus()
    class Error(val message: String) : StreamStatus()
}
