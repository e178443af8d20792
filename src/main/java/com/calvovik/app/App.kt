package com.calvovik.app

import android.app.Application
import android.content.Context

/** The application: holds the app context for code that runs outside a screen. */
class App : Application() {
    companion object {
        lateinit var ctx: Context
    }

    override fun onCreate() {
        super.onCreate()
        ctx = this
    }
}
