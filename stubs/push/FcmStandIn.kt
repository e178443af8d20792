// Stands in for Google's push service (Firebase Cloud Messaging) on the app's side: as a Robolectric shadow of
// FirebaseMessaging, topic subscriptions are kept in [FcmStandIn.topics] instead of going to Google's servers.
// Pushes themselves are delivered by calling FcmService.onMessageReceived, as the system does.
package stubs.push

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CopyOnWriteArraySet
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object FcmStandIn {
    val topics = CopyOnWriteArraySet<String>()
}

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun subscribeToTopic(topic: String): Task<Void> { FcmStandIn.topics += topic; return Tasks.forResult(null) }

    @Implementation
    fun unsubscribeFromTopic(topic: String): Task<Void> { FcmStandIn.topics -= topic; return Tasks.forResult(null) }
}
