/*
 * Runs processKey on the text the paste field holds, passing along the snackbar callback,
 * messages, dialog flag and guest key list it was built with.
 */
package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.CoroutineScope

internal class ProcessPastedKey(private val pasteKey: androidx.compose.runtime.MutableState<String>,private val snack: (String) -> Unit,private val invalidMsg: String,private val ownMsg: String,private val ctx: Context,private val scope: CoroutineScope,private val addKeyOpen: androidx.compose.runtime.MutableState<Boolean>,private val alreadyMsg: String,private val addedKeyMsg: String,private val guestKeys: androidx.compose.runtime.MutableState<List<Prefs.GuestKey>>): () -> Unit {
    /**
     * pasteKey.value is read on each call, so the latest pasted text is used.
     */
    override fun invoke() { processKey(snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, guestKeys, pasteKey.value) }
}
