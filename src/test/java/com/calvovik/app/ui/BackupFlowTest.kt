/*
 * Runs the backup screens of MainActivity against a local key server. A backup saved with a
 * password restores objects and keys into a wiped install, after one wrong password is refused.
 * The backup reminder leads to an export that refuses short or differing passwords and then shares
 * the file. Documents are picked by answering the activity's picker intent with a content URI
 * backed by a cache file. The app's restart after a restore is counted through ShadowRestart.
 */
package com.calvovik.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.ActionSource
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.ShareIn
import com.calvovik.app.store.Vault
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.restart.ShadowRestart
import stubs.server.StandIn

/** Backup (issue 14): save to a file, restore into a fresh install, the password checks, the nag. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRestart::class])
class BackupFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The server starts when the test instance is built, so each test gets its own server, which
     * tearDown closes.
     */
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private var svc: ServiceController<HostService>? = null
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Finds a text field by its label text among the editable nodes.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label)))
    /**
     * Unlike assertExists, this only reports a result, so it can serve as a waitUntil condition.
     */
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @Before fun setUp() {
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(host)
    }

    @After fun tearDown() { scenarios.forEach { it.close() }; svc?.destroy(); server.close() }

    // Answers the document picker the activity just started with the document [doc].
    private fun pick(s: ActivityScenario<MainActivity>, doc: Uri) = s.onActivity {
        val a = shadowOf(it)
        // The picker intent the activity launched last gets a successful result carrying doc.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
    }

    // A new install: no stored preferences or files.
    private fun freshInstall() {
        // Each stored preferences file is cleared with commit, which writes at once, rather than
        // deleted.
        File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { app.getSharedPreferences(it.nameWithoutExtension, 0).edit().clear().commit() }
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // Consent is marked again because the wipe cleared it.
        AppState.clearAll(); restartPrefs(app); Prefs.setCrashConsentAsked(true)
    }

    // A pass-on of another owner's key to his "Door".
    private fun inviteFromAnotherOwner(): String {
        val (id, secret) = Api.registerHost("other", host).let { it.getString("device_id") to it.getString("device_secret") }
        val sid = Api.numberAdd(id, secret, "+100", "Door", "call", host = host).getInt("id")
        Api.numberUpdate(id, secret, sid, JSONObject().put("data_cipher", Vault.buildDataCipher(sid, mapOf("phone" to "+100", "label" to "Door"))), host)
        val held = "h".repeat(43)
        // The held key may be passed on, with delegateDepth 2 and its own access to the Door.
        Api.keyCreate(id, secret, "Held", listOf(sid), userKey = held, delegateDepth = 2, access = mapOf(sid to ObjAccess(false, 2, 3)), host = host)
        // The grp string of the new delegation is the invite that ShareIn.accept takes.
        return Api.keyDelegateCreate(held, "fp-other", mapOf(sid to ObjAccess()), host = host).getString("grp")
    }

    @Test fun savedBackupBringsObjectsAndKeysIntoAFreshInstall() {
        assertEquals(ShareIn.Result.OK, ShareIn.accept(inviteFromAnotherOwner(), null, host))
        val (id, secret) = Api.registerHost("me", host).let { it.getString("device_id") to it.getString("device_secret") }
        Prefs.saveOwnerAccount(host, id, secret)
        val sid = Api.numberAdd(id, secret, "+200", "Garage", "call", host = host).getInt("id")
        // This cipher is built for the local id that Prefs maps from the host and the server id.
        Api.numberUpdate(id, secret, sid, JSONObject().put("data_cipher",
            Vault.buildDataCipher(Prefs.localIdFor(host, sid), mapOf("phone" to "+200", "label" to "Garage"))), host)
        val file = File(app.cacheDir, "copy.ekb")
        val doc = Uri.parse("content://documents.example/copy.ekb")
        // Output and input on doc both go to copy.ekb, so the saved backup is what the restore
        // reads back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(doc) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(doc) { FileInputStream(file) }

        val old = launch()
        compose.onNodeWithText(text(R.string.backup_create)).performScrollTo().performClick()
        field(R.string.backup_pass_label).performTextInput("correct horse")
        field(R.string.backup_pass_repeat).performTextInput("correct horse")
        // Saving starts the document picker, which pick then answers.
        compose.onNodeWithText(text(R.string.backup_save_current)).performClick()
        pick(old, doc)
        compose.waitUntil(30_000) { shown(text(R.string.backup_done)) }
        old.close()

        freshInstall()
        val s = launch()
        // The counter is reset after launch, so only a restart caused by the restore is counted.
        ShadowRestart.restarts = 0
        // Restore is opened anew for each password; the wrong one must show the bad-password
        // message before the right one is tried.
        for (pass in listOf("wrong horse", "correct horse")) {
            compose.onNodeWithText(text(R.string.backup_restore)).performScrollTo().performClick()
            pick(s, doc)
            field(R.string.backup_pass_ph).performTextInput(pass)
            compose.onNodeWithText(text(android.R.string.ok)).performClick()
            if (pass.startsWith("wrong")) compose.waitUntil(30_000) { shown(text(R.string.backup_bad_pass)) }
        }
        // The correct password leads to exactly one restart.
        compose.waitUntil(30_000) { ShadowRestart.restarts == 1 }
        s.close()

        // The restarted process.
        AppState.clearAll(); restartPrefs(app)
        launch()
        // The service is built here without a start intent.
        svc = Robolectric.buildService(HostService::class.java).create()
        // The wait ends once the restored Garage is loaded and the invite's key offers a guest
        // action.
        compose.waitUntil(30_000) { AppState.hostNumbers.any { it.label == "Garage" } && AppState.computeActions().any { it.source == ActionSource.GUEST } }
        assertEquals(0, AppState.restoreKeysFailed.value)
    }

    @Test fun nagOpensTheBackupWhoseExportRefusesShortAndDifferingPasswordsThenShares() {
        // With the backup marked stale and tab 3 preselected, the reminder is shown at launch.
        Prefs.markBackupStale(); MainActivity.savedTab = 3
        launch()
        compose.onNodeWithText(text(R.string.backup_reminder_go)).performClick()
        compose.onNodeWithText(text(R.string.backup_create)).performScrollTo().performClick()
        field(R.string.backup_pass_label).performTextInput("short")
        field(R.string.backup_pass_repeat).performTextInput("short")
        // short has 5 characters, under the minimum of 8 that the message names.
        compose.onNodeWithText(text(R.string.backup_pass_short, 8)).assertExists()
        compose.onNodeWithText(text(R.string.backup_save_current)).assertIsNotEnabled()
        // Typing appends, so the first field reads shorter and longer while the repeat field still
        // reads short.
        field(R.string.backup_pass_label).performTextInput("er and longer")
        compose.onNodeWithText(text(R.string.backup_pass_mismatch)).assertExists()
        compose.onNodeWithText(text(R.string.backup_save_current)).assertIsNotEnabled()
        // Typed alike, the password shares the file; the backup counts as done once the share sheet started.
        field(R.string.backup_pass_repeat).performTextInput("er and longer")
        compose.onNodeWithText(text(R.string.backup_send)).performClick()
        compose.waitUntil(30_000) { !Prefs.isBackupStale() }
    }
}
