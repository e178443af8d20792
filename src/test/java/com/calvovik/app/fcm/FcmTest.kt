package com.calvovik.app.fcm

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.calvovik.app.R
import com.calvovik.app.data.AppState
import com.calvovik.app.data.ObjAccess
import com.calvovik.app.net.Api
import com.calvovik.app.store.Crypto
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.restartPrefs
import com.calvovik.app.store.ShareIn
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.push.FcmStandIn
import stubs.push.ShadowFirebaseMessaging
import stubs.server.StandIn

/** Pushes from the backend stand-in, delivered to FcmService as the system does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseMessaging::class])
class FcmTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandIn().start()
    private val host = "keyserver.example:${server.port}"
    private lateinit var fcm: ServiceController<FcmService>
    private lateinit var owner: Pair<String, String>

    @Before fun setUp() {
        AppState.clearAll()
        AppState.incomingMessage.value = null
        restartPrefs(app)
        Prefs.setServerHost(host)
        FcmStandIn.topics.clear()
        owner = Api.registerHost("owner", host).let { it.getString("device_id") to it.getString("device_secret") }
        fcm = Robolectric.buildService(FcmService::class.java).create()
    }

    @After fun tearDown() { fcm.destroy(); server.close() }

    private fun deliverPushes() {
        // Each push is addressed to its topic, as FCM delivers it; clearing the list afterwards
        // keeps a later call from delivering the same pushes again.
        for ((topic, data) in server.pushes) fcm.get().onMessageReceived(RemoteMessage.Builder("$topic@fcm.googleapis.com").setData(data).build())
        server.pushes.clear()
        ShadowLooper.idleMainLooper()
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper before each check
        // and failing with the name of what never happened.
        repeat(200) { ShadowLooper.idleMainLooper(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what")
    }

    /** The owner messages a key of theirs; this phone holds it (with its K_guest) when [held]. */
    private fun ownerMessagesAKey(held: Boolean) {
        val userKey = "k".repeat(43)
        // The message is encrypted under this K_guest, so only the copy stored below for the held
        // key can decrypt it.
        val kGuest = ByteArray(32) { it.toByte() }
        val kid = Api.keyCreate(owner.first, owner.second, "Guest", emptyList(), userKey = userKey, host = host).getInt("id")
        if (held) {
            val lid = Prefs.addGuestKey(userKey, "Gate owner", host)
            Prefs.setIncomingGuestKGuest(lid, kGuest)
            FcmTopics.subscribe(lid, userKey)
        }
        Api.messageSend(owner.first, owner.second, kid, Crypto.encryptString(kGuest, "At the gate"), host)
        deliverPushes()
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun messageForAHeldKeyIsShownAndAckedDelivered() {
        ownerMessagesAKey(held = true)
        assertEquals("At the gate", AppState.incomingMessage.value?.text)
        assertEquals(app.getString(R.string.msg_incoming_from, "Gate owner"),
            notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The ack reaches the server asynchronously, hence the wait.
        until("ack") { server.acks.isNotEmpty() }
        assertEquals("delivered", server.acks.single().getString("kind"))
    }

    @Test fun messageForAnUnknownTopicChangesNothing() {
        ownerMessagesAKey(held = false)
        assertNull(AppState.incomingMessage.value)
        assertTrue(notifications.isEmpty())
        assertTrue(server.acks.isEmpty())
    }

    @Test fun sharePartPushRedeemsTheNewPartAndSubscribesItsTopic() {
        val sid = Api.numberAdd(owner.first, owner.second, "+100", "Gate", "call", host = host).getInt("id")
        val held = "h".repeat(43)
        Api.keyCreate(owner.first, owner.second, "Held", listOf(sid), userKey = held, delegateDepth = 2,
            access = mapOf(sid to ObjAccess(false, 2, 3)), host = host)
        val grp = Api.keyDelegateCreate(held, "fp-other", mapOf(sid to ObjAccess()), host = host).getString("grp")
        // Accepting the group's first part makes this phone hold a key from it; the second
        // delegate call to the same group is what produces the share-part push.
        assertEquals(ShareIn.Result.OK, ShareIn.accept(grp, null, host))
        Api.keyDelegateCreate(held, "fp-other", mapOf(sid to ObjAccess()), grp = grp, host = host)
        deliverPushes()
        until("second part") { Prefs.getGuestKeys().size == 2 && FcmStandIn.topics.size == 2 }
        // Each held key's topic is k_ plus the hash of its key, so both the first key and the
        // redeemed part must be subscribed.
        assertEquals(Prefs.getGuestKeys().map { "k_" + GuestSign.keyHash(it.key) }.toSet(), FcmStandIn.topics.toSet())
    }
}
