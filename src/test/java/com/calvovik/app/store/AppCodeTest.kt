/*
 * Drives the app code through AppCode and Prefs: a too-short code is refused, wrong codes count
 * down and then lock entry, clearing the stored lock time lets the right code in again, and
 * biometric unlock can be turned on and off.
 */
package com.calvovik.app.store

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppCodeTest {
    @Test
    fun wrongCodesPauseEntryAndTheRightOneOpens() {
        restartPrefs(ApplicationProvider.getApplicationContext())
        assertNull(AppCode.create("123"))
        AppCode.create("2580")
        assertTrue(AppCode.isSet())
        assertEquals(4, (AppCode.check("0000") as AppCode.Check.Wrong).triesBeforePause)
        assertTrue(AppCode.check("2580") is AppCode.Check.Ok)
        repeat(4) { AppCode.check("0000") }
        assertTrue(AppCode.check("0000") is AppCode.Check.Locked)
        assertTrue(AppCode.check("2580") is AppCode.Check.Locked)
        // Writing 0 as the locked-until time ends the pause at once, so the test does not have to
        // wait it out.
        Prefs.setAppCodeLockedUntil(0L)
        assertTrue(AppCode.check("2580") is AppCode.Check.Ok)
        AppCode.enableBio()
        assertTrue(AppCode.bioConfirmed(AppCode.bioCipher()))
        AppCode.disableBio()
        assertFalse(Prefs.appCodeBio)
    }
}
