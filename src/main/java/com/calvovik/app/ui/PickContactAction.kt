/*
 * Opens the contact picker through the given launcher and reports a localized no-contacts message
 * through onError if launching throws. The picked Uri goes to the launcher's own result callback,
 * not here.
 */
package com.calvovik.app.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import com.calvovik.app.R

internal class PickContactAction(
    private val pickContact: ManagedActivityResultLauncher<Unit, Uri?>,
    private val onError: (String) -> Unit,
    private val context: Context,
): () -> Unit {

    override fun invoke() {
        // Launching can throw, for example ActivityNotFoundException when no app handles the pick
        // request.
        try {
            pickContact.launch(Unit)
        } catch (e: Exception) {
            onError(context.getString(R.string.add_object_no_contacts))
        }
    }
}
