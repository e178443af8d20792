/*
 * Exercises the objects section of settings through MainActivity against one StandIn server. It
 * covers adding call, webhook and claimed-device objects; renaming and deleting an own object;
 * hiding a received one; and the server refusing a webhook mode change. Each test starts from
 * reset prefs and state, with tab 1 saved and this server as the current host. Some tests register
 * an owner and add objects through Api before launching, so the screen opens on existing data.
 * Checks that wait on a save go through until, which lets real time pass between idle waits; plain
 * UI steps use the compose rule directly.
 */
package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.ActionState
import com.calvovik.app.data.AppState
import com.calvovik.app.data.GuestNumberInfo
import com.calvovik.app.data.GuestState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandIn

/** The objects part of the settings screen (issue 11), through MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class SettingsObjectsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new server per test, since JUnit makes a new instance for each test method.
     */
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun shown(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    // The save runs on Dispatchers.IO, so real time has to pass (waitUntil only moves the test clock).
    private fun until(cond: () -> Boolean) { repeat(200) { compose.waitForIdle(); if (cond()) return; Thread.sleep(50) }; fail() }

    @Before fun setUp() {
        // Every launch in this class opens on tab 1.
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = 1
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(host)
    }

    @After fun tearDown() { scenario?.close(); server.close() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Opens the add sheet, picks a type by its label's string id and types the name. The caller
     * fills in the type's own fields and then saves.
     */
    private fun openSheet(type: Int, name: String) {
        compose.onNodeWithText(text(R.string.settings_add_object)).performClick()
        compose.onNodeWithText(text(type)).performClick()
        compose.onNodeWithText(text(R.string.add_object_name)).performTextInput(name)
    }

    /**
     * Scrolls the save button into view before clicking, for when the sheet is taller than the
     * screen.
     */
    private fun save() = compose.onNodeWithText(text(R.string.btn_save)).performScrollTo().performClick()

    @Test fun callAndWebhookObjectsAreListedWithTheStandInsIdsUpToTheLimit() {
        launch()
        openSheet(R.string.add_object_type_call, "Gate")
        // A phone of only spaces counts as empty, so save stays disabled.
        compose.onNodeWithText(text(R.string.add_object_phone)).performTextInput("  ")
        compose.onNodeWithText(text(R.string.btn_save)).assertIsNotEnabled()
        // The number is typed after the two spaces; a non-blank field enables save.
        compose.onNodeWithText(text(R.string.add_object_phone)).performTextInput("+100200")
        save()
        until { AppState.hostNumbers.size == 1 }
        compose.onNodeWithText("Gate").assertExists()
        openSheet(R.string.add_object_type_webhook, "Bell")
        compose.onNodeWithText(text(R.string.add_object_webhook_url)).performTextInput("https://hook.example/bell")
        save()
        until { AppState.hostNumbers.size == 2 }
        compose.onNodeWithText("Bell").assertExists()
        // The server's objects, ordered by id, must be the call then the webhook, matching the
        // order they were created in.
        assertEquals(listOf("call", "webhook"), server.objects.values.sortedBy { it.id }.map { it.f.getString("type") })
        // Local and server ids must correspond one to one in both directions.
        assertEquals(server.objects.keys.sorted(), AppState.hostNumbers.map { Prefs.serverIdOf(it.id) }.sorted())
        // The webhook is stored under "h" plus the local id, paired with an empty second value.
        assertEquals("https://hook.example/bell" to "", Prefs.getWebhook("h" + AppState.hostNumbers.single { it.label == "Bell" }.id))

        // With two objects already on the server, a limit of 2 makes the third save fail.
        server.numberLimit = 2
        openSheet(R.string.add_object_type_call, "Garage")
        compose.onNodeWithText(text(R.string.add_object_phone)).performTextInput("+100300")
        save()
        // The limit message is formatted with that same 2.
        until { shown(text(R.string.add_object_limit_reached, 2)) }
        compose.onNodeWithText(text(R.string.limit_dialog_title)).assertExists()
        // The refused save adds nothing on the server.
        assertEquals(2, server.objects.size)
    }

    @Test fun ownObjectIsRenamedAndDeletedAndAReceivedOneHidden() {
        val reg = Api.registerHost("android-host", host)
        Prefs.saveOwnerAccount(host, reg.getString("device_id"), reg.getString("device_secret"))
        // An object is created on the server with an empty phone and label. localIdFor turns its
        // server id into the id the app lists.
        val sid = Api.numberAdd(reg.getString("device_id"), reg.getString("device_secret"), "", "", host = host).getInt("id")
        val own = HostNumberInfo(host, Prefs.localIdFor(host, sid), "+100200", "Gate")
        AppState.hostNumbers += own
        // A received object, number 7 of guest 3, shown under the label "Door".
        AppState.upsertGuest(GuestState(3, "Friend", ActionState.READY, listOf(GuestNumberInfo(7, "Door"))))
        launch()

        compose.onNodeWithText("Gate").performClick()
        compose.onNodeWithContentDescription("Edit").performClick()
        // A call object's reactions are set per key on the Guests screen, not here.
        assertTrue(!shown(text(R.string.guest_call_reactions_title)))
        // These controls are matched by literal English text rather than by resource ids.
        compose.onNodeWithText("Name (optional)").performTextInput("Front gate")
        // The second icon is clicked, and the override below records "preset:1". So the visible
        // number 2 corresponds to preset index 1.
        compose.onNodeWithContentDescription(text(R.string.action_icon) + " 2").performClick()
        compose.onNodeWithText(text(R.string.btn_save)).performClick()
        compose.onNodeWithText("Front gate").assertExists()
        // The override is kept under "h" plus the local id, as a (name, icon) pair.
        assertEquals("Front gate" to "preset:1", Prefs.getOverride("h${own.id}"))

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText(text(R.string.btn_delete)).performClick()
        // Deleting reaches the server on a background dispatcher, so the test waits in real time
        // for the server to empty.
        until { server.objects.isEmpty() }
        assertTrue(!shown("Front gate") && AppState.hostNumbers.isEmpty())

        compose.onNodeWithText("Door").performClick()
        // A received object is only hidden: the result is checked in local prefs, not on the
        // server.
        compose.onNodeWithContentDescription(text(R.string.btn_delete)).performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        // The hidden flag is keyed by guest id 3 and object number 7.
        assertTrue(!shown("Door") && Prefs.isIncomingObjectHidden(3, 7))
    }

    @Test fun aWebhookModeTheServerRefusesFlipsBackAndShowsTheNetworkError() {
        val reg = Api.registerHost("android-host", host)
        val (id, secret) = reg.getString("device_id") to reg.getString("device_secret")
        Prefs.saveOwnerAccount(host, id, secret)
        // Creates a webhook object on the server; its id becomes the local id below.
        val sid = Api.numberAdd(id, secret, "", "", type = "webhook", webhookUrl = "https://hook.example/bell", host = host).getInt("id")
        AppState.hostNumbers += HostNumberInfo(host, Prefs.localIdFor(host, sid), "", "Bell", type = "webhook")
        launch()
        compose.onNodeWithText("Bell").performClick()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText(text(R.string.wh_mode_heading)).performClick()
        // Removes the object from the server behind the UI's back, so the mode change that follows
        // is refused.
        Api.numberDelete(id, secret, sid, host)
        compose.onNodeWithText(text(R.string.wh_mode_server_title)).performClick()
        until { shown(text(R.string.network_error)) }
        // With the warning for server mode absent, the switch did not stay in server mode after
        // the refusal.
        assertTrue(!shown(text(R.string.wh_mode_server_warning)))
    }

    @Test fun aDeviceIsClaimedByItsCodeAsTheSheetShowsItAndAWrongCodeShowsTheClaimError() {
        // The device registered itself through another install; its code is typed as printed, lower case.
        val other = Api.registerHost("gate-device", host)
        // The claim code is the device_key that deviceRegister returns for the other registration.
        val code = Api.deviceRegister(other.getString("device_id"), other.getString("device_secret"), "").getString("device_key")
        launch()
        openSheet(R.string.add_object_type_device, "Socket")
        // The claim choice is the selectable node that shares a parent with the claim label. When
        // several selectable siblings match, the last one is taken.
        compose.onAllNodes(isSelectable() and hasAnySibling(hasText(text(R.string.add_object_device_claim)))).onLast().performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.add_object_device_claim_code)).performTextInput("nope42")
        save()
        until { shown(text(R.string.add_object_device_claim_notfound)) }
        assertTrue(server.objects.isEmpty() && AppState.hostNumbers.isEmpty())
        // The field shows the typed "nope42" in upper case, so it is found by that text. It is
        // then replaced with the real code in lower case.
        compose.onNodeWithText("NOPE42").performTextReplacement(code.lowercase())
        save()
        until { AppState.hostNumbers.size == 1 }
        // The claimed device's owner on the server must be the device id of this phone's account
        // for the host.
        assertEquals(Prefs.credsFor(host)!!.first, server.devices.values.single().owner)
    }
}
