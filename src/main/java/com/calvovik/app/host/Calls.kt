package com.calvovik.app.host

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.calvovik.app.store.Prefs

// Исходящие звонки с авто-завершением: при hangupSec > 0 ставится callToken,
// слушатель ловит OFFHOOK и по истечении таймера кладёт трубку.
// Без активного callToken слушатель ничего не делает.
object Calls {

    // Токен текущего ожидания авто-завершения; null — ожидания нет.
    @Volatile private var callToken: Any? = null

    // Зарегистрированный слушатель состояния звонка.
    private var listener: PhoneStateListener? = null

    // Таймеры и регистрация слушателя — на main-thread.
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    // Последний набранный номер и время набора — для isRepeat().
    @Volatile private var lastPlacePhone: String = ""

    @Volatile private var lastPlaceAt: Long = 0L

    // Тот же номер набирался менее 3 с назад.
    fun isRepeat(phone: String): Boolean =
        phone == lastPlacePhone && System.currentTimeMillis() - lastPlaceAt < 3000

    // true — набор звонка запущен.
    fun place(ctx: Context, phone: String, hangupSec: Int = -1): Boolean {
        val perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        // Stamped before placeCall, so a failed placement still counts for isRepeat.
        lastPlaceAt = System.currentTimeMillis()
        lastPlacePhone = phone
        // A negative argument falls back to the preference; 0 disables auto-hangup.
        val sec = if (hangupSec >= 0) hangupSec else Prefs.autoHangupSec

        // Уже идёт звонок — авто-завершение не ставим.
        val busy = inCall(ctx)
        // Arming only posts to the main thread, so the listener may be registered after placeCall
        // starts.
        if (sec > 0 && !busy) armHangupOnConnect(ctx, sec)
        val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        return try {
            tm.placeCall(Uri.fromParts("tel", phone, null), Bundle())
            true
        } catch (e: Exception) {
            unregister(ctx)
            // The arming posted above runs after this; a wait queued behind it ends it.
            if (sec > 0 && !busy) handler.post { callToken?.let { finish(ctx, it) } }
            false
        }
    }

    // Телефон уже в звонке.
    fun inCall(ctx: Context): Boolean = try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // If the call state can't be read, the line is treated as idle.
        tm.callState != TelephonyManager.CALL_STATE_IDLE
    } catch (e: Throwable) { false }

    fun armHangupOnConnectPublic(ctx: Context, seconds: Int) {
        if (seconds > 0) armHangupOnConnect(ctx, seconds)
    }

    private fun armHangupOnConnect(ctx: Context, sec: Int) {
        val appCtx = ctx.applicationContext

        handler.post {
            val tm = appCtx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Снимаем предыдущее ожидание и его таймеры.
            callToken?.let { handler.removeCallbacksAndMessages(it) }
            unregister(appCtx)

            val myToken = Any()
            callToken = myToken

            var hookedOffhook = false
            var hangupTimerSet = false
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                    // A listener left from an earlier arm ignores events once a newer token
                    // replaces it.
                    if (callToken !== myToken) return

                    when (state) {
                        TelephonyManager.CALL_STATE_OFFHOOK -> {
                            if (hookedOffhook) return // повтор OFFHOOK — таймер уже запущен
                            hookedOffhook = true
                            if (!hangupTimerSet) {
                                hangupTimerSet = true
                                // Uptime-based delay. Example: sec = 20 hangs up 20 s after the
                                // first OFFHOOK; time in deep sleep does not count.
                                handler.postAtTime(
                                    {
                                        if (callToken === myToken) {
                                            hangup(appCtx)
                                            finish(appCtx, myToken)
                                        }
                                    },
                                    myToken,
                                    SystemClock.uptimeMillis() + sec * 1000L
                                )
                            }
                        }

                        TelephonyManager.CALL_STATE_IDLE -> {
                            // Звонок был снят и уже завершился — снимаем ожидание.
                            if (hookedOffhook) {
                                // IDLE before any OFFHOOK, including the state reported right
                                // after registration, is ignored.
                                finish(appCtx, myToken)
                            }
                        }
                    }
                }
            }

            Calls.listener = listener
            try { tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE) }
            catch (e: SecurityException) { /* READ_PHONE_STATE не дали */ }

            // Запасной таймер: если за 30 с отсчёт не запустился, снимаем ожидание.
            handler.postAtTime(
                {
                    // Runs only if OFFHOOK never arrived within 30 s; once the hangup timer is
                    // set, this does nothing.
                    if (callToken === myToken && !hangupTimerSet) {
                        finish(appCtx, myToken)
                    }
                },
                myToken,
                SystemClock.uptimeMillis() + 30000L
            )
        }
    }

    private fun finish(ctx: Context, token: Any) {
        handler.removeCallbacksAndMessages(token)
        // For a superseded token, only its timers are cleared; the newer wait's listener and token
        // stay.
        if (callToken === token) {
            unregister(ctx)
            callToken = null
        }
    }

    private fun unregister(ctx: Context) {
        val l = listener ?: return
        try {
            val tm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.listen(l, PhoneStateListener.LISTEN_NONE)
        } catch (e: Exception) { }
        // Cleared even if the listen call threw, so a later unregister doesn't retry it.
        listener = null
    }

    private fun hangup(ctx: Context) {
        // Без ANSWER_PHONE_CALLS завершить звонок нельзя.
        val perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ANSWER_PHONE_CALLS)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return
        }
        try {
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            tm.endCall()
        } catch (e: Exception) { }
    }
}
