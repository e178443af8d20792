package com.calvovik.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs
import com.calvovik.stubs.keystore.AndroidKeyStore
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private fun text(id: Int) = app.getString(id)
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun open(uri: String) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, MainActivity::class.java)).also { scenarios += it }

    // A scenario left open keeps its recomposer, and the next test's compose rule never sees it idle.
    @After fun closeScenarios() = scenarios.forEach { it.close() }

    @Before fun setUp() {
        AndroidKeyStore.install(); Prefs.init(app); AppState.clearAll(); MainActivity.savedTab = -1
        Prefs.setCrashConsentAsked(true)
    }

    @Test fun claimLinkFillsThePendingClaim() {
        open("https://hub.example/claim?c=ab-12cz")
        assertEquals("hub.example", AppState.pendingClaimHost.value)
        assertEquals("AB12C", AppState.pendingClaimCode.value)
    }

    @Test fun orgLinkRecordsTheOrgWithTheBackend() {
        val server = StandIn().start(443)
        try {
            server.hosts["h1"] = StandIn.Host("h1", "s1")
            Prefs.saveOwnerAccount("keys.example", "h1", "s1")
            server.orgs["ACME-1"] = JSONObject().put("name", "Acme").put("org_id", 7).put("domain", "acme.example")
            open("https://keys.example/o/ACME-1")
            compose.waitUntil(10_000) { server.orgs["ACME-1"]!!.optString("owner") == "h1" && AppState.orgJustAdded.value != null }
            compose.onNodeWithText(text(R.string.org_ask_title)).assertIsDisplayed()
            assertEquals(7, AppState.orgJustAdded.value!!.id)
        } finally { server.close() }
    }

    @Test fun languageChoiceIsKeptAfterRecreate() {
        try {
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                compose.onNodeWithContentDescription("en").performClick()
                compose.onNodeWithText("Deutsch").performClick()
                compose.waitForIdle()
                assertEquals("de", Prefs.lang)
                compose.onNodeWithContentDescription("de").assertIsDisplayed()
                s.onActivity { assertEquals("de", it.resources.configuration.locales[0].language) }
                // The bottom bar and the first screen follow the language.
                compose.onAllNodesWithText("Einstellungen").onFirst().assertIsDisplayed()
                compose.onAllNodesWithText("Objekt hinzufügen").onFirst().assertExists()
                compose.onNodeWithContentDescription("de").performClick()
                compose.onNodeWithText("中文").performClick()
                compose.waitForIdle()
                compose.onAllNodesWithText("设置").onFirst().assertIsDisplayed()
                compose.onAllNodesWithText("添加对象").onFirst().assertExists()
            }
        } finally { Prefs.setLang(null); Locale.setDefault(Locale.US) }
    }

    @Test fun errorSnackIsShownThenCleared() {
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        compose.runOnUiThread { AppState.errorSnack.value = R.string.key_add_network_error }
        compose.onNodeWithText(text(R.string.key_add_network_error)).assertIsDisplayed()
        assertEquals(null, AppState.errorSnack.value)
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText(text(R.string.key_add_network_error)).assertDoesNotExist()
    }
}
