package com.calvovik.app.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.store.Prefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutomationSheetTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun init() = Prefs.init(ctx)

    @Test fun geoPointFromLocationAndDrawnRouteAreSaved() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.4; time = System.currentTimeMillis()
        })
        Prefs.saveGuestTemplate("", 0, 1, Prefs.GuestTemplate(geoEnabled = true))
        rule.setContent { AutomationSheet("Gate", numId = 1, onDismiss = {}) }
        rule.onNodeWithText("Use my location").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(52.5, Prefs.getGuestTemplate("", 0, 1).geoLat!!, 1e-9)
        rule.onNodeWithText("Routes on the map").performScrollTo().performClick()
        rule.onNodeWithText("Draw route").performClick()
        rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center + Offset(120f, 160f)) }
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitForIdle()
        val t = Prefs.getGuestTemplate("", 0, 1)
        assertEquals(1, t.corridors.size)
        assertEquals(52.5, t.geoLat!!, 1e-9)
    }

    @Test fun radiusAboveTheOwnersForcedRadiusIsRefused() {
        Prefs.saveIncomingTemplate(5, 1, Prefs.GuestTemplate(geoEnabled = true, geoLevel = "force", radiusM = 50, ownerRadiusMaxM = 100))
        rule.setContent { AutomationSheet("Gate", keyId = 5, numId = 1, isIncoming = true, onDismiss = {}) }
        rule.onNodeWithText("50").performScrollTo().performTextReplacement("150")
        rule.onAllNodesWithText("Save").onLast().assertIsNotEnabled()
        rule.onNodeWithText("150").performTextReplacement("80")
        rule.onAllNodesWithText("Save").onLast().performClick()
        assertEquals(80, Prefs.getIncomingTemplate(5, 1)!!.radiusM)
    }
}
