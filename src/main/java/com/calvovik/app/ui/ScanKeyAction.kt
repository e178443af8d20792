/*
 * Opens a QR code scanner from Google Play services and sends a scanned key through the same
 * processKey handling used for pasted keys. invoke first asks the module installer for the scanner
 * module, then starts the scan when that request either succeeds or fails, so a failed install
 * still lets the scan try. A scanned value that is a bare site link opens the install hint instead
 * of being processed. A scan failure shows a snackbar with the error message, and a cancelled scan
 * does nothing.
 */
package com.calvovik.app.ui

import android.content.Context
import com.calvovik.app.R
import com.calvovik.app.store.Prefs
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope

internal class ScanKeyAction(private val ctx: Context,private val installHintOpen: androidx.compose.runtime.MutableState<Boolean>,private val snack: (String) -> Unit,private val invalidMsg: String,private val ownMsg: String,private val scope: CoroutineScope,private val pasteKey: androidx.compose.runtime.MutableState<String>,private val addKeyOpen: androidx.compose.runtime.MutableState<Boolean>,private val alreadyMsg: String,private val addedKeyMsg: String,private val guestKeys: androidx.compose.runtime.MutableState<List<Prefs.GuestKey>>): () -> Unit {
    private companion object {
        /**
         * Starts one scan whose listeners run later, when the scanner returns; a barcode with a
         * null raw value is dropped without any message.
         */
        fun runScan(scanner: GmsBarcodeScanner,installHintOpen: androidx.compose.runtime.MutableState<Boolean>,snack: (String) -> Unit,invalidMsg: String,ownMsg: String,ctx: Context,scope: CoroutineScope,pasteKey: androidx.compose.runtime.MutableState<String>,addKeyOpen: androidx.compose.runtime.MutableState<Boolean>,alreadyMsg: String,addedKeyMsg: String,guestKeys: androidx.compose.runtime.MutableState<List<Prefs.GuestKey>>) {
            scanner.startScan()
                .addOnSuccessListener { barcode ->
                    val c = barcode.rawValue?.trim() ?: return@addOnSuccessListener
                    // A plain site link without a key part means the scanned code is an install link
                    if (c.startsWith("https://keyshare.example") && !c.contains("#") && !c.substringAfter("://").contains("/key")) {
                        installHintOpen.value = true
                        return@addOnSuccessListener
                    }
                    // Any other text, including site links with a # or a /key part, is handled as
                    // a key.
                    processKey(snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, guestKeys, c)
                }
                .addOnFailureListener {
                    // A null error message leaves only the prefix and the colon.
                    snack(ctx.getString(R.string.add_key_scan_failed) + ": " + (it.message ?: ""))
                }
                .addOnCanceledListener { }
        }
    }

    override fun invoke() {
        // Restricting formats to QR codes makes the scanner ignore other kinds of barcode.
        val scanner = GmsBarcodeScanning.getClient(ctx, GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build())
        val moduleClient = ModuleInstall.getClient(ctx)
        moduleClient.installModules(
            ModuleInstallRequest.newBuilder().addApi(scanner).build()
        )
            .addOnSuccessListener {
                runScan(
                    scanner,
                    installHintOpen,
                    snack,
                    invalidMsg,
                    ownMsg,
                    ctx,
                    scope,
                    pasteKey,
                    addKeyOpen,
                    alreadyMsg,
                    addedKeyMsg,
                    guestKeys
                )
            }
            .addOnFailureListener {
                runScan(scanner, installHintOpen, snack, invalidMsg, ownMsg, ctx, scope, pasteKey, addKeyOpen, alreadyMsg, addedKeyMsg, guestKeys)
            }
    }
}
