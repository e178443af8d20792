package com.calvovik.app.util

import android.app.Activity
import android.view.WindowManager
import com.calvovik.app.data.AppState
import com.calvovik.app.store.AppCode
import com.calvovik.app.store.Prefs

/**
 * Замок приложения: при включённом замке и заданном коде приложение закрывается экраном кода
 * при запуске и после каждого ухода в фон; окно при этом не попадает в снимки экрана.
 */
object AppLock {
    // Взведён при старте процесса и уходе в фон; check() снимает взвод.
    @Volatile private var armed = true

    private fun enabled(): Boolean = Prefs.getAppLockEnabled() && AppCode.isSet()

    fun onBackground() { armed = true }

    // Вызывается в onCreate и onResume; повторный вызов без ухода в фон ничего не меняет.
    fun check() {
        if (!armed) return
        armed = false
        AppState.appLocked.value = enabled()
    }

    fun applySecureWindow(activity: Activity) {
        if (Prefs.getAppLockEnabled()) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
