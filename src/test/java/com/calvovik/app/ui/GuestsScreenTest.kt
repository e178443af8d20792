package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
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
import stubs.server.StandIn

/** Keys for guests (issue 16) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private lateinit var svc: ServiceController<HostService>
    private lateinit var owner: Pair<String, String>

    @Before fun setUp() {
        AppState.clearAll()
        Prefs.init(app)
        Prefs.setServerHost(host)
        val reg = Api.registerHost("android-host", host)
        owner = reg.getString("device_id") to reg.getString("device_secret")
        Prefs.saveOwnerAccount(host, owner.first, owner.second)
        Prefs.deviceId = owner.first; Prefs.deviceSecret = owner.second
        addNumber("+100", "Gate"); addNumber("+200", "Door")
        HostService.start(app)
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
        compose.waitUntil(10_000) { AppState.hostNumbers.size == 2 }
        compose.setContent { GuestsScreen { } }
    }

    @After fun tearDown() { svc.destroy(); server.close() }

    private fun addNumber(phone: String, label: String) {
        val sid = Api.numberAdd(owner.first, owner.second, phone, label, "call", host = host).getInt("id")
        Api.numberUpdate(owner.first, owner.second, sid, JSONObject().put("data_cipher",
            Vault.buildDataCipher(Prefs.localIdFor(host, sid), mapOf("phone" to phone, "label" to label))), host)
    }

    private fun SemanticsNodeInteractionsProvider.shown(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    @Test fun issueEditPauseMessageClone() {
        compose.onNodeWithText("New key").performClick()
        compose.onNodeWithText("Add").assertIsNotEnabled()   // no object chosen
        compose.onNodeWithText("Gate").performClick()
        compose.onNodeWithText("Door").performClick()
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(15_000) { compose.shown("https://$host/key#", substring = true) }
        val key = server.keys.values.single()
        assertEquals(2, key.f.getJSONArray("number_ids").length())
        compose.onNodeWithText("Close").performClick()

        compose.waitUntil(10_000) { AppState.hostKeys.any { it.id == key.id } }
        compose.onNodeWithText("Guest").performClick()
        compose.onNodeWithContentDescription("Edit key").performClick()
        compose.onNode(hasSetTextAction() and hasText("Guest")).performTextReplacement("")
        compose.onNodeWithText("Save").assertIsNotEnabled()   // a key keeps a name
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Anna")
        compose.onNodeWithText("Door").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { key.f.getJSONArray("number_ids").length() == 1 && compose.shown("Anna") }

        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitUntil(10_000) { key.mode == "off" && compose.onAllNodesWithContentDescription("Resume").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Resume").performClick()
        compose.waitUntil(10_000) { key.mode == "auto" && compose.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Message").performClick()
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Hello")
        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(10_000) { compose.shown("Sent") }
        assertEquals(key.id, server.messages.single().getInt("key_id"))
        compose.onNodeWithContentDescription("Close sheet").performClick()

        compose.onNodeWithContentDescription("Copy key").performClick()
        compose.waitUntil(10_000) { server.keys.size == 2 }
    }
}
