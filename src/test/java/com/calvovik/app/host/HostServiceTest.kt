/*
 * Tests HostService as the system would run it: started by the boot receiver, and watching a
 * geofence around an own phone object to count down, dial the gate and hang up. CountingTelecom
 * replaces Robolectric's TelecomManager shadow so hang-ups can be counted. The shadow main
 * looper's clock is advanced to play out the countdown and the hang-up delay.
 */
package com.calvovik.app.host

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.CancelGeoCallCountdown
import com.calvovik.app.data.AppState
import com.calvovik.app.data.HostNumberInfo
import com.calvovik.app.store.Prefs
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelecomManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostServiceTest.CountingTelecom::class])
class HostServiceTest {
    /** Robolectric's TelecomManager, counting hang-ups. */
    @Implements(TelecomManager::class)
    class CountingTelecom : ShadowTelecomManager() {
        @Implementation override fun endCall(): Boolean { ended++; return true }
        /**
         * Static, so setUp resets it before each test.
         */
        companion object { var ended = 0 }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var svc: ServiceController<HostService>? = null

    @Before fun setUp() {
        AppState.clearAll()
        CountingTelecom.ended = 0
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() { svc?.destroy() }

    // The service as the system starts it from the intent the app (or the boot receiver) sent.
    private fun runStartedService(): HostService {
        // Takes the intent the app last asked the system to start, checks it targets HostService,
        // then creates and starts the service from it.
        val intent = shadowOf(app).nextStartedService
        assertEquals(HostService::class.java.name, intent.component?.className)
        svc = Robolectric.buildService(HostService::class.java, intent).create().startCommand(0, 1)
        return svc!!.get()
    }

    @Test fun bootBroadcastStartsTheService() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val s = runStartedService()
        assertSame(s, HostService.instance)
        assertSame(s, HostService.getInstance())
        assertTrue(AppState.serviceStartedAt.value > 0)
        // The second field of the last-boot record must be set once the boot was handled.
        assertTrue(Prefs.getLastBootHandled().second)
    }

    // An own phone object with a 50 m geofence, then a fix about 1 km out (arming it) and one inside.
    private fun driveIntoTheGeofence() {
        Prefs.init(app)
        Prefs.saveHostNumbers(listOf(HostNumberInfo("h.example", 5, "+100200", "Gate")))
        // Hang up 4 s after the call goes off hook: the test below sees no hang-up at 3 s and one
        // at 4 s.
        Prefs.setNumberHangup(5, 4)
        Prefs.saveGuestTemplate("", 0, 5, Prefs.GuestTemplate(geoEnabled = true, geoLat = 50.0, geoLon = 14.0, radiusM = 50))
        HostService.start(app)
        runStartedService()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun at(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 14.0; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // 0.01° of latitude is about 1.1 km, far outside the 50 m radius; 15 s later a fix at the
        // centre enters it and queues the pending call h5 for number 5.
        gps.simulateLocation(at(50.01))
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        gps.simulateLocation(at(50.0))
        ShadowLooper.idleMainLooper()
        assertEquals("h5", AppState.pendingGeoCall.value?.key)
    }

    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Test fun enteringAGeofenceCallsTheGateAndHangsUpAfterItsSeconds() {
        driveIntoTheGeofence()
        // The countdown runs out within these 10 s, so the call is placed and the pending call
        // cleared.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals("+100200", telecom.onlyOutgoingCall.address.schemeSpecificPart)
        assertEquals(null, AppState.pendingGeoCall.value)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(0, CountingTelecom.ended)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, CountingTelecom.ended)
    }

    @Test fun cancellingTheCountdownPlacesNoCall() {
        driveIntoTheGeofence()
        // Cancelling during the countdown clears the pending call, and no call follows even after
        // 15 s.
        CancelGeoCallCountdown()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertTrue(telecom.allOutgoingCalls.isEmpty())
        assertEquals(null, AppState.pendingGeoCall.value)
    }
}
