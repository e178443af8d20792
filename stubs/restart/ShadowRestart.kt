// Stands in for Android ending and starting the app's process. The app restarts itself by starting its launch
// activity with FLAG_ACTIVITY_CLEAR_TASK and then ending the process (Runtime.exit), which under Robolectric
// would end the test's JVM. This shadow of Instrumentation counts that start and throws instead, so the exit is
// never reached; the test then plays the new process (Prefs reopened, AppState empty, a new MainActivity).
package stubs.restart

import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

@Implements(Instrumentation::class)
class ShadowRestart : ShadowInstrumentation() {
    companion object { @Volatile var restarts = 0 }

    @Implementation
    override fun execStartActivity(who: Context?, contextThread: IBinder?, token: IBinder?, target: Activity?,
                                   intent: Intent, requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) { restarts++; throw IllegalStateException("restart") }
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options)
    }
}
