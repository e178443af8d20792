package com.calvovik.app.ui

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.MainActivity
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.Vault
import com.calvovik.app.store.restartPrefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.StandIn

/** Keys for guests (issue 16), on bottom-bar tab 2, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestKeysTest {
    /**
     * An empty rule launches nothing itself; it attaches to the compose content of whatever
     * activity the test starts through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The server starts when the instance is built, and JUnit builds one instance per test method,
     * so every test gets a fresh server and port; host carries that port.
     */
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private var svc: ServiceController<HostService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun text(id: Int) = app.getString(id)
    /**
     * sub = true matches substrings, which lets tests spot a link whose tail varies. The helper
     * returns false rather than failing when nothing matches, so it can serve as a waitUntil
     * condition.
     */
    private fun shown(s: String, sub: Boolean = false) = compose.onAllNodesWithText(s, sub).fetchSemanticsNodes().isNotEmpty()
    /**
     * performScrollTo throws for a node outside any scrollable container; runCatching discards
     * that so the click still happens. onNodeWithText fails if zero or several nodes carry the
     * text.
     */
    private fun click(s: String) = compose.onNodeWithText(s).let { n -> runCatching { n.performScrollTo() }; n.performClick() }
    // The snack of the step before covers the bottom of the screen until it clears.
    private fun icon(id: Int) {
        // After the wait, the first match is clicked, because the same content description can
        // appear on more than one row.
        compose.mainClock.advanceTimeBy(3_500)
        compose.onAllNodesWithContentDescription(text(id)).onFirst().let { n -> runCatching { n.performScrollTo() }; n.performClick() }
    }

    @Before fun setUp() {
        // Every reset and savedTab are set before launch(), so the activity starts from empty
        // state on tab 2.
        AndroidKeyStore.install(); restartPrefs(app); AppState.clearAll(); MainActivity.savedTab = 2
        Prefs.setCrashConsentAsked(true); Prefs.setServerHost(host)
    }

    /**
     * The activity is closed before the service it started, and the server goes last.
     */
    @After fun tearDown() { scenario?.close(); svc?.destroy(); server.close() }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // nextStartedService is the intent the activity has just sent, so this only works after
        // ActivityScenario.launch; the service is built from it and taken through onCreate only.
        svc = Robolectric.buildService(HostService::class.java, shadowOf(app).nextStartedService).create()
    }

    // This install as an owner of two numbers on the stand-in.
    private fun ownTwoNumbers() {
        // Registers this install as an owner and stores its credentials both per host and as the
        // current device, because later Api and UI calls read them from either place.
        val reg = Api.registerHost("android-host", host)
        val (id, secret) = reg.getString("device_id") to reg.getString("device_secret")
        Prefs.saveOwnerAccount(host, id, secret); Prefs.deviceId = id; Prefs.deviceSecret = secret
        for ((phone, label) in listOf("+100" to "Gate", "+200" to "Door")) {
            // Each number is added on the server, then given a data_cipher built with the app's
            // local id for that server id, which carries the phone and label.
            val sid = Api.numberAdd(id, secret, phone, label, host = host).getInt("id")
            Api.numberUpdate(id, secret, sid, JSONObject().put("data_cipher",
                Vault.buildDataCipher(Prefs.localIdFor(host, sid), mapOf("phone" to phone, "label" to label))), host)
        }
    }

    @Test fun issueEditPauseAndMessageAKey() {
        ownTwoNumbers()
        launch()
        // Passes once either the label is on screen or both numbers have reached AppState.
        compose.waitUntil(15_000) { shown("Gate") || AppState.hostNumbers.size == 2 }
        click(text(R.string.guests_add))
        compose.onNodeWithText(text(R.string.btn_add)).assertIsNotEnabled()   // no object chosen
        click("Gate"); click("Door"); click(text(R.string.btn_add))
        compose.waitUntil(20_000) { shown("https://$host/key#", sub = true) }
        // single() also checks that exactly one key now exists on the server; the two number_ids
        // confirm that both selections reached it.
        val key = server.keys.values.single()
        assertEquals(2, key.f.getJSONArray("number_ids").length())
        click(text(R.string.btn_close))

        compose.waitUntil(10_000) { AppState.hostKeys.any { it.id == key.id } }
        // The new key is listed under the default guest name until it is renamed.
        click(text(R.string.guests_default_name))
        icon(R.string.guests_edit_desc)
        // The name is emptied to check that Save stays disabled. The empty field is then found
        // again by its label text, since it no longer shows the default name.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.guests_default_name))).performTextReplacement("")
        compose.onNodeWithText(text(R.string.btn_save)).assertIsNotEnabled()   // a key keeps a name
        compose.onNode(hasSetTextAction() and hasText(text(R.string.guests_name_label))).performTextInput("Anna")
        // Clicking the second number again unselects it, so after saving the server key should
        // hold one number.
        click("Door"); click(text(R.string.btn_save))
        compose.waitUntil(15_000) { key.f.getJSONArray("number_ids").length() == 1 && shown("Anna") }

        // Pausing should set the server key's mode to "off" and swap the icon's description to
        // resume; resuming reverses both.
        icon(R.string.guest_key_pause)
        compose.waitUntil(10_000) { key.mode == "off" && compose.onAllNodesWithContentDescription(text(R.string.guest_key_resume)).fetchSemanticsNodes().isNotEmpty() }
        icon(R.string.guest_key_resume)
        compose.waitUntil(10_000) { key.mode != "off" && compose.onAllNodesWithContentDescription(text(R.string.guest_key_pause)).fetchSemanticsNodes().isNotEmpty() }

        icon(R.string.msg_send_icon_desc)
        // The message field is found by its placeholder text before any input is typed.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.msg_send_placeholder))).performTextInput("Hello")
        click(text(R.string.msg_send_button))
        compose.waitUntil(10_000) { shown(text(R.string.msg_status_sent)) }
        // The server must have stored exactly one message, and that message must be tied to this
        // key.
        assertEquals(key.id, server.messages.single().getInt("key_id"))
    }

    // A key to both numbers, labelled "Anna" here, on the screen: (owner id, owner secret, key id).
    private fun annaShown(): Triple<String, String, Int> {
        ownTwoNumbers()
        val (id, secret) = Prefs.credsFor(host)!!
        // keyCreate takes the app's local ids, so each server object id is mapped through
        // Prefs.localIdFor first.
        val kid = Api.keyCreate(id, secret, "", server.objects.keys.map { Prefs.localIdFor(host, it) },
            userKey = Prefs.genUserKey(), host = host).getInt("id")
        Prefs.setOwnerGuestLabel(host, kid, "Anna")
        launch()
        compose.waitUntil(15_000) { shown("Anna") }
        return Triple(id, secret, kid)
    }

    @Test fun cloneThenRevokeAKey() {
        val (_, _, kid) = annaShown()
        click("Anna"); icon(R.string.guests_clone_desc)
        compose.waitUntil(15_000) { shown("Anna (copy)") }
        // The copy is the one server key whose id differs from the original, and it must keep both
        // numbers.
        val copy = server.keys.values.single { it.id != kid }
        assertEquals(2, copy.f.getJSONArray("number_ids").length())

        // The first click opens the delete prompt from the row icon; the second presses the
        // prompt's button of the same text.
        icon(R.string.btn_delete); click(text(R.string.btn_delete))
        // Only the original key is revoked and leaves the list; the copy stays shown and
        // unrevoked.
        compose.waitUntil(10_000) { server.keys.getValue(kid).revoked && !shown("Anna") }
        assertTrue(shown("Anna (copy)") && !copy.revoked)
    }

    @Test fun copyRefusedByTheServerShowsTheNetworkError() {
        val (id, secret, kid) = annaShown()
        // Deleting one of the key's numbers on the server before cloning makes the copy request
        // fail.
        Api.numberDelete(id, secret, server.objects.keys.first(), host)
        click("Anna"); icon(R.string.guests_clone_desc)
        compose.waitUntil(15_000) { shown(text(R.string.network_error)) }
        // On failure no cloned notice appears and the server still holds only the original key.
        assertTrue(!shown(text(R.string.guests_cloned)) && server.keys.keys == setOf(kid))
    }

    @Test fun anUnverifiedOrgShowsItsInitialAndNotALogoStoredEarlier() {
        // Writes a three-byte file as a cached logo for org 7, and the org is then remembered as
        // unverified; the test expects the org's initial rather than that file.
        File(app.filesDir, "org_logos").apply { mkdirs() }.resolve("7.png").writeBytes(byteArrayOf(1, 2, 3))
        Prefs.rememberOrg(host, 7, "Acme", "acme")
        launch()
        click(text(R.string.guests_tab_orgs))
        compose.waitUntil(10_000) { shown("Acme") }
        assertTrue(shown("A"))
    }

    @Test fun passOnOfAReceivedKeyGivesAnInviteAnotherInstallRedeems() {
        // A key to another owner's gate, held here with the right to pass it on.
        val reg = Api.registerHost("other", host, force = true)
        val (id, secret) = reg.getString("device_id") to reg.getString("device_secret")
        val sid = Api.numberAdd(id, secret, "+100", "Gate", host = host).getInt("id")
        val held = Prefs.genUserKey()
        // The guest bundle is built from an empty payload. Its cipher goes to the server with the
        // key, and kGuest is stored against the local guest key that was added with the same user
        // key.
        val (kGuest, bundle) = Vault.buildGuestBundle(Vault.GuestBundlePayload(emptyList()))
        Api.keyCreate(id, secret, "Held", listOf(sid), bundleCipher = bundle, userKey = held, delegateDepth = 2,
            access = mapOf(sid to ObjAccess(false, 2, 3)), host = host)
        Prefs.setIncomingGuestKGuest(Prefs.addGuestKey(held, "", host), kGuest)
        launch()
        compose.waitUntil(20_000) { shown(text(R.string.delegate_create)) }
        click(text(R.string.delegate_create))
        // The screen button and the pass-on confirm share their text, so the last clickable match
        // is the confirm. It must stay disabled until an object is toggled.
        val passOn = compose.onAllNodes(hasText(text(R.string.delegate_create)) and hasClickAction()).onLast()
        passOn.assertIsNotEnabled()   // no object chosen
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        passOn.performClick()
        compose.waitUntil(15_000) { shown("https://$host/i/", sub = true) }
        // The full link text is read from semantics. The group code lies between /i/ and '#', and
        // the part after '#' is passed on to the redeem call.
        val link = compose.onAllNodesWithText("https://$host/i/", true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
        val grp = link.substringAfter("/i/").substringBefore('#')
        val other = Prefs.genUserKey()
        // A third party redeems the first invite part with a fresh seal public key and its own
        // user key; a positive part id means the server accepted it.
        val code = Api.keyInviteInfo(grp, host).getJSONArray("parts").getJSONObject(0).getString("code")
        val r = Api.keyInviteRedeem(grp, Crypto.newSealKeyPair().first, listOf(code to other), "fp-third", host,
            link.substringAfter('#'))
        assertTrue(r.getJSONArray("parts").getJSONObject(0).getInt("id") > 0)
    }

    @Test fun aPassOnPartTheServerHoldsKeepsItsLinkWhenTheNextPartFails() {
        // Keys to two other owners' objects, each held here with the right to pass it on.
        val owners = listOf("Gate", "Door").map { label ->
            val reg = Api.registerHost("other", host, force = true)
            val (id, secret) = reg.getString("device_id") to reg.getString("device_secret")
            val sid = Api.numberAdd(id, secret, "+100", label, host = host).getInt("id")
            val held = Prefs.genUserKey()
            val (kGuest, bundle) = Vault.buildGuestBundle(Vault.GuestBundlePayload(emptyList()))
            val kid = Api.keyCreate(id, secret, "Held", listOf(sid), bundleCipher = bundle, userKey = held, delegateDepth = 2,
                access = mapOf(sid to ObjAccess(false, 2, 3)), host = host).getInt("id")
            Prefs.setIncomingGuestKGuest(Prefs.addGuestKey(held, "", host), kGuest)
            Triple(id, secret, kid)
        }
        launch()
        compose.waitUntil(20_000) { shown(text(R.string.delegate_create)) }
        click(text(R.string.delegate_create))
        // Waits until both held objects are listed as toggles, then selects both.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // The second owner revokes its key before the pass-on is sent.
        val (id, secret, kid) = owners[1]
        // Revoking the second owner's key between selection and sending makes that part of the
        // pass-on fail.
        Api.keyRevoke(id, secret, kid, host)
        compose.onAllNodes(hasText(text(R.string.delegate_create)) and hasClickAction()).onLast().performScrollTo().performClick()
        compose.waitUntil(15_000) { shown(text(R.string.network_error)) }
        // The server holds exactly one group, and Prefs still keeps the passed key material for it
        // even though the next part failed.
        assertTrue(Prefs.getPassedWk(server.grps.keys.single()) != null)
    }
}
