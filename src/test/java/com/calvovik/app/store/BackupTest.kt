package com.calvovik.app.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun fresh() = restartPrefs(ctx)

    @Test
    fun exportedBackupImportsTheSameEntriesAndRefusesAWrongPassword() {
        Prefs.setLang("de")
        val id = Prefs.addGuestKey("g".repeat(32), "Gate", "srv.example")
        val blob = Backup.export(ctx, "correct horse")
        val before = Prefs.snapshot()
        assertTrue(Backup.looksLikeBackup(blob))

        Prefs.setLang("fr"); Prefs.removeGuestKey(id)
        assertThrows(Backup.BadPassword::class.java) { Backup.parse(blob, "wrong horse") }
        val parsed = Backup.parse(blob, "correct horse")
        Backup.applyMove(parsed, Backup.MoveResult(1, null))

        assertEquals(before, Prefs.snapshot() - Prefs.RESTORE_KEYS_FAILED)
        assertEquals(1, Prefs.takeRestoreKeysFailed())
    }
}
