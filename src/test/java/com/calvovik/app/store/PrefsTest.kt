/*
 * Checks Prefs after restartPrefs reopens its stores. A secure value is not stored under its plain
 * name, yet it survives the reopen. Guest keys are deduplicated by key text and stay marked
 * processed after removal. Rekeying an object moves its key and its entry in the action order.
 */
package com.calvovik.app.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drops Prefs' open stores as a new process would, then opens them again the way App.onCreate does. */
fun restartPrefs(ctx: Context) {
    // The fields are found by name through reflection and set with a null receiver, so they must
    // stay static fields with exactly these names for this helper to work.
    for (f in listOf("sp", "plainSp", "guestTplCache")) Prefs::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    Prefs.init(ctx)
}

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun fresh() = restartPrefs(ctx)

    @Test
    fun secureValueIsEncryptedAndKeptAcrossAFreshInit() {
        Prefs.setLang("de")
        Prefs.crashConsent = true
        assertFalse(ctx.getSharedPreferences("dialer_secure", 0).all.containsKey("ui_lang"))
        restartPrefs(ctx)
        assertEquals("de", Prefs.lang)
        assertTrue(Prefs.crashConsent)
    }

    @Test
    fun receivedGuestKeyIsAddedListedAndRemoved() {
        val key = "k".repeat(32)
        val id = Prefs.addGuestKey(key, "Office", "srv.example")
        // Adding the same key text again returns the first id and keeps the first label and host.
        assertEquals(id, Prefs.addGuestKey(key, "Other"))
        assertEquals(listOf(Prefs.GuestKey(id, key, "Office", "srv.example")), Prefs.guestKeys)
        Prefs.removeGuestKey(id)
        assertTrue(Prefs.guestKeys.isEmpty())
        assertTrue(Prefs.isKeyProcessed(key))
    }

    @Test
    fun rekeyedObjectKeepsItsKeyAndPlaceInTheActionOrder() {
        val key = Prefs.getOrCreateObjectKey(3)
        Prefs.setActionOrder(listOf("b1", "h3", "h30"))
        // Only the exact h3 entry becomes h9; h30 keeps its place and name, so ids are matched
        // whole, not by prefix.
        Prefs.rekeyObject(3, 9)
        assertTrue(key.contentEquals(Prefs.getObjectKey(9)))
        assertEquals(listOf("b1", "h9", "h30"), Prefs.getActionOrder())
    }
}
