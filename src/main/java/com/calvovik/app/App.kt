package com.calvovik.app

import android.app.Application
import android.content.Context
import com.calvovik.app.data.Journal
import com.calvovik.app.net.NetRoute
import com.calvovik.app.net.WsClient
import com.calvovik.app.store.Prefs
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** The application: holds the app context for code that runs outside a screen. */
class App : Application() {
    companion object {
        lateinit var ctx: Context
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this
        Prefs.init(this)
        Journal.loadFromPrefs()
        NetRoute.init(this)
        NetRoute.onNetworkUp(WsClient::reconnectAll)
        // google-services values are not in the repo, so the default FirebaseApp (push topics and
        // FcmService) starts with plain options instead of FirebaseInitProvider's resources.
        if (FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder().setApplicationId("1:0:android:0")
                .setApiKey("calvovik").setProjectId("calvovik").setGcmSenderId("0").build())
    }
}
