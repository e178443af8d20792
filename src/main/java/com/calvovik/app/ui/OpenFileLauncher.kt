package com.calvovik.app.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFileLauncher(
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() { openLauncher.launch(arrayOf("*/*")) }
}
