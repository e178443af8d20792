/*
 * Hosts the app's single Compose screen and feeds the shared AppState and Prefs from everything
 * that can reach the activity. Before creation, it applies the saved language. On a fresh start it
 * handles the launching intent. On each resume it refreshes the background service, widgets and
 * pending messages. View links, widget taps and clipboard text are parsed into claim codes,
 * organisation invites, delegated-key invites or raw keys. Raw keys are validated and bound on
 * worker threads, and the outcomes are posted back to AppState on the main thread, where the UI
 * observes them.
 */
package com.calvovik.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calvovik.app.data.AppState
import com.calvovik.app.data.IncomingMessage
import com.calvovik.app.fcm.FcmTopics
import com.calvovik.app.host.HostService
import com.calvovik.app.net.Api
import com.calvovik.app.store.GuestSign
import com.calvovik.app.store.OrgVerify
import com.calvovik.app.store.Prefs
import com.calvovik.app.store.ShareIn
import com.calvovik.app.store.Vault
import com.calvovik.app.util.AppLock
import com.calvovik.app.widget.KeyWidgetProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Set to 0 whenever a valid widget intent is handled, and -1 until then; it lives in the
         * companion, so it outlives this activity instance.
         */
        var savedTab: Int = -1
    }

    /**
     * Limits the fine-location request in onResume to once per activity instance, even though
     * onResume runs many times.
     */
    private var blePermAsked = false
    /**
     * Timestamp of the last clip description inspected, so regaining focus with the same clip does
     * not parse it again.
     */
    private var lastClipStamp = 0L
    /**
     * Keys that currently have an acceptance thread running, guarded by synchronizing on the set;
     * an entry is removed in that thread's finally block.
     */
    private val acceptingKeys = HashSet<String>()
    /**
     * User keys already passed from the clipboard to processParsedKey by this instance, so a
     * failed attempt is not repeated on every focus gain.
     */
    private val clipboardTried = HashSet<String>()

    /**
     * Runs before onCreate, so Prefs must be initialised here to read the language; a blank or
     * null language, or any failure, keeps the unmodified base context.
     */
    override fun attachBaseContext(newBase: Context) {
        var ctx = newBase
        try {
            Prefs.init(newBase)
            val lang = Prefs.lang
            if (!lang.isNullOrBlank()) {
                @Suppress("DEPRECATION")
                val loc = java.util.Locale(lang)
                java.util.Locale.setDefault(loc)
                val cfg = Configuration(newBase.resources.configuration)
                cfg.setLocale(loc)
                ctx = newBase.createConfigurationContext(cfg)
            }
        } catch (_: Throwable) {}
        super.attachBaseContext(ctx)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        Prefs.syncKnownOrgsToState()
        if (Prefs.crashed) Prefs.crashed = false
        AppState.hostRegistered.value = Prefs.isHostRegistered
        // Intents are handled only on a fresh creation, so recreating the activity after a
        // rotation does not replay the same link or widget tap.
        if (savedInstanceState == null) {
            handleInviteIntent(intent)
            handleWidgetIntent(intent)
        }
        requestNeededPermissions()
        // Falls back to an empty version name if package info cannot be read.
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { "" }
        val lastRunFile = getSharedPreferences("gateon_plain", MODE_PRIVATE)
        val lastVer = lastRunFile.getString("last_ver", "")
        // First run: nothing has been stored yet, so the version is saved and cached_promo is left
        // alone. For example, a stored "" and a current "2.0" take this branch and return early.
        if (ver != lastVer && lastVer.isNullOrEmpty()) {
            lastRunFile.edit().putString("last_ver", ver).commit()
            AppLock.check()
            AppState.restoreKeysFailed.value = Prefs.takeRestoreKeysFailed()
            setContent { CalvovikApp() }
            return
        }
        // Version change: a stored "1.9" and a current "2.0" store "2.0" and drop cached_promo. An
        // equal version skips both branches.
        if (ver != lastVer) {
            lastRunFile.edit().putString("last_ver", ver)
                .remove("cached_promo").commit()
        }
        AppLock.check()
        AppState.restoreKeysFailed.value = Prefs.takeRestoreKeysFailed()
        setContent { CalvovikApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInviteIntent(intent)
        handleWidgetIntent(intent)
    }

    /**
     * Acts only on a non-blank slot key whose nonce equals KeyWidgetProvider.nonce(this). The slot
     * key and the current time go to AppState for the UI to fire.
     */
    private fun handleWidgetIntent(intent: Intent?) {
        val slotKey = intent?.getStringExtra("widget_action_key") ?: return
        if (slotKey.isBlank()) return
        val nonce = intent.getStringExtra("widget_nonce") ?: return
        if (nonce != KeyWidgetProvider.nonce(this)) return
        // A relaunch from recents carries the old extras, so it must not fire the slot again.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        val fromWidget = intent.getBooleanExtra("from_widget", false)
        savedTab = 0
        AppState.pendingWidgetFireAt = System.currentTimeMillis()
        AppState.pendingWidgetFire.value = slotKey
        // For taps made directly on the widget, the task is sent to the back after 8 seconds,
        // unless the activity is finishing or the app lock is showing.
        if (fromWidget) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && AppState.appLocked.value != true) moveTaskToBack(true)
            }, 8000L)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Android 10 and later only lets the focused app read the clipboard, so the check waits
        // for window focus.
        if (hasFocus) handleClipboardKey()
    }

    override fun onStop() {
        super.onStop()
        AppLock.onBackground()
    }

    /**
     * Each resume starts the service, revives its web sockets and redraws the widgets. Failures in
     * those three calls are swallowed so resuming never crashes; the last two service calls run
     * only if an instance exists.
     */
    override fun onResume() {
        super.onResume()
        AppLock.check()
        AppLock.applySecureWindow(this)
        AppState.appForeground.value = true
        try { HostService.start(this) } catch (_: Throwable) {}
        try { HostService.instance?.ensureAllWsAlive() } catch (_: Throwable) {}
        try { KeyWidgetProvider.rerenderAll(this) } catch (_: Throwable) {}
        HostService.instance?.ensureGeoTracker()
        HostService.instance?.reloadPromo()
        // A pending message stored in Prefs is restored only when no message is already showing,
        // keeping its key id and cipher hash.
        if (AppState.incomingMessage.value == null) {
            Prefs.getPendingIncomingMessage()?.let { (from, text) ->
                AppState.incomingMessage.value = IncomingMessage(
                    from,
                    text,
                    localKeyId = Prefs.getPendingIncomingMessageKey(),
                    cipherHash = Prefs.getPendingIncomingMessageHash(),
                )
            }
        }
        // Below API 31, BLE scanning needs fine location, so the permission is asked for only when
        // host or guest BLE objects exist.
        if (Build.VERSION.SDK_INT < 31 &&
            (AppState.bleObjects.isNotEmpty() || AppState.guestBleObjects.isNotEmpty()) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
            !blePermAsked
        ) {
            blePermAsked = true
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 421
            )
        }
    }

    override fun onPause() {
        super.onPause()
        AppState.appForeground.value = false
    }

    /**
     * Only ACTION_VIEW intents with data are handled. For https links the link's own host is used
     * after sanitising; for other schemes the configured server host is used. The forms are tried
     * in order: claim, organisation, invite, then any other key text.
     */
    @Suppress("TooGeneralExceptionCaught", "SwallowedException")
    private fun handleInviteIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        var host = if (data.scheme == "https")
            Prefs.sanitizeHost(data.host ?: Prefs.serverHost) else Prefs.serverHost
        val httpsPath = if (data.scheme == "https") data.path else null
        if ((data.scheme == "calvovik" && data.host == "claim") || (data.scheme == "https" && httpsPath != null && httpsPath.startsWith("/claim"))) {
            // Filtering runs after uppercasing, so "ab-12 cd" becomes "AB12CD", and letters beyond
            // F are dropped.
            val rawCode = data.getQueryParameter("c") ?: ""
            // Claim codes are hexadecimal
            val digits = rawCode.uppercase().filter { it.isDigit() || it in 'A'..'F' }
            if (digits.isNotBlank()) {
                AppState.pendingClaimHost.value = host
                AppState.pendingClaimCode.value = digits
            }
            return
        }
        // The code comes from the "code" query parameter or from the path with its prefix removed,
        // keeping only letters, digits, '-' and '_'. For example, "/o/Acme 01" becomes "Acme01".
        if ((data.scheme == "calvovik" && (data.host == "org" || data.host == "company")) || (data.scheme == "https" && (data.path?.startsWith("/c/") == true || data.path?.startsWith("/o/") == true))) {
            val code = (data.getQueryParameter("code") ?: data.path?.removePrefix("/c/")?.removePrefix("/o/")).orEmpty()
                .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            if (code.isNotBlank()) {
                // The code is published before any network call so the UI can react at once.
                AppState.pendingOrgCode.value = code
                // host is a var, so the worker thread uses this fixed copy.
                val capturedHost = host
                Thread {
                    try {
                        val invite = Api.orgInvite(code, capturedHost)
                        val name = invite.optString("name")
                        val orgId = invite.optInt("org_id")
                        val domain = invite.optString("domain").ifBlank { null }
                        // An organisation counts as verified only if the server says so and
                        // OrgVerify confirms it for this host.
                        val verified = invite.optBoolean("verified", false)
                            && OrgVerify.isVerified(orgId, capturedHost)
                        // An empty name stores nothing; a non-positive id shows the name but does
                        // not remember the organisation. The claim below is still attempted in
                        // both cases.
                        if (name.isNotEmpty()) {
                            runOnUiThread { AppState.pendingOrgName.value = name }
                            if (orgId > 0) {
                                val org = AppState.KnownOrg(
                                    capturedHost, orgId, name,
                                    invite.optString("logo").ifBlank { null },
                                    domain,
                                    verified
                                )
                                Prefs.rememberOrg(capturedHost, org.id, org.name, org.logo, org.domain, org.verified)
                                val resolvedPub = invite.optString("pubkey")
                                // A blank public key is stored as null.
                                Prefs.setOrgKnownPub(capturedHost, orgId, resolvedPub.ifBlank { null })
                                Prefs.setPendingOrg(code, orgId)
                                runOnUiThread { AppState.orgJustAdded.value = org }
                            }
                        }
                        // Claiming needs device credentials for this host and is skipped without
                        // them. Any error here or above is swallowed with no message.
                        Prefs.credsFor(capturedHost)?.let { (deviceId, secret) -> Api.orgClaim(deviceId, secret, code, capturedHost) }
                    } catch (_: Throwable) {}
                }.start()
            }
            return
        }
        // The code comes from the query or from the path minus "/i/" and a trailing slash. The
        // optional secret comes from the fragment or "w", filtered the same way and null if blank.
        // An "h" parameter overrides the host.
        if ((data.scheme == "calvovik" && data.host == "invite") || (data.scheme == "https" && httpsPath != null && httpsPath.startsWith("/i/"))) {
            val code = (data.getQueryParameter("code") ?: data.path?.removePrefix("/i/")?.removeSuffix("/")).orEmpty()
                .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            val wk = (data.fragment ?: data.getQueryParameter("w"))
                ?.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
                ?.takeIf { it.isNotBlank() }
            data.getQueryParameter("h")?.let { Prefs.sanitizeHost(it) }?.takeIf { it.isNotBlank() }?.let { host = it }
            if (code.isNotBlank()) redeemInvite(code, wk, host)
            return
        }
        // Any other URI is tried as key input; null means it is not a key, and the intent is
        // ignored.
        val parsed = Vault.parseKeyInput(data.toString()) ?: return
        processParsedKey(parsed)
    }

    private fun handleClipboardKey() {
        // Appends a time-stamped line to fcm.log in the app files directory, ignoring any write
        // failure.
        fun note(msg: String) {
            try {
                val s = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                File(filesDir, "fcm.log").appendText("$s clipboard: $msg\n")
            } catch (_: Throwable) {}
        }
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            val desc = cm.primaryClipDescription
            if (desc == null) {
                note("пусто")
                return
            }
            // Only plain text or URI-list clips are read.
            if (!desc.hasMimeType("text/plain") && !desc.hasMimeType("text/uri-list")) return
            // Skip a clip that was already inspected
            val stamp = desc.timestamp
            // A zero timestamp is treated as unknown and never counts as a repeat.
            if (stamp != 0L && stamp == lastClipStamp) return
            lastClipStamp = stamp
            val clip = cm.primaryClip
            if (clip == null) {
                note("пусто")
                return
            }
            if (clip.itemCount == 0) return
            val text = clip.getItemAt(0).coerceToText(this)?.toString()?.trim() ?: return
            if (text.isBlank()) return
            // A short link is a "c" or "i" path segment followed by a 6 to 22 character code. Each
            // code is handled once: it is marked with a "link:" prefix and then passed through
            // handleInviteIntent as a synthetic VIEW intent.
            val link = Regex("^https://links\\.example/([ci])/([A-Za-z0-9_-]{6,22})$").find(text)
            if (link != null) {
                val linkCode = link.groupValues[2]
                if (!Prefs.isKeyProcessed("link:$linkCode")) {
                    Prefs.markKeyProcessed("link:$linkCode")
                    handleInviteIntent(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
                }
                return
            }
            val parsed = Vault.parseKeyInput(text) ?: return
            // Keys already held as guest keys or owned by this device are ignored, as are keys
            // this instance has already tried.
            if (Prefs.guestKeys.any { it.key == parsed.userKey }) return
            if (Prefs.isOwnKey(parsed.userKey)) return
            if (!clipboardTried.add(parsed.userKey)) return
            processParsedKey(parsed)
        } catch (_: Throwable) {}
    }

    /**
     * The cheap local checks run first. Guest or own keys are marked processed so they are not
     * checked again. The acceptingKeys guard stops a second thread for a key already being
     * accepted.
     */
    private fun processParsedKey(parsed: Vault.ParsedKey) {
        val key = parsed.userKey
        val inlineKGuest = parsed.kGuest
        val explicitHost = parsed.host?.let { Prefs.sanitizeHost(it) }
        if (key.isBlank()) return
        if (Prefs.isKeyProcessed(key)) return
        if (Prefs.isKeyRejected(key)) return
        if (Prefs.guestKeys.any { it.key == key }) { Prefs.markKeyProcessed(key); return }
        if (Prefs.isOwnKey(key)) { Prefs.markKeyProcessed(key); return }
        synchronized(acceptingKeys) { if (!acceptingKeys.add(key)) return }
        Thread {
            try {
                // The host is chosen in order: the host embedded in the key, the host the API
                // resolves, then the configured server.
                val host = explicitHost ?: Api.resolveKeyHost(key) ?: Prefs.serverHost
                val creds = Prefs.credsFor(host)
                // Without credentials for the host, empty strings are sent as the device id and
                // secret.
                val validation = Api.postSigned(
                    "key_validate.php",
                    org.json.JSONObject().put("device_id", creds?.first ?: "").put("device_secret", creds?.second ?: ""),
                    key, host
                )
                // Without a network nothing is known of the key yet: it stays open for a later try.
                if (validation.optString("error") == "no_network") throw java.io.IOException("no_network")
                val clickedOwn = validation.optInt("is_own") == 1
                val legit = validation.optInt("valid") == 1
                val allowed = validation.optInt("host_active") == 1
                // The server reports the key as this device's own, so it is recorded as own and
                // never treated as a guest key.
                if (clickedOwn) {
                    Prefs.markKeyProcessed(key)
                    Prefs.addOwnKeyPublic(key)
                    return@Thread
                }
                // An invalid key is marked both processed and rejected so it is never retried; the
                // expired flag picks between the two messages.
                if (!legit) {
                    HostService.instance?.log("key accept ${GuestSign.keyHash(key).take(8)} host=$host: ключа на сервере нет (${validation.optString("error")})")
                    Prefs.markKeyProcessed(key)
                    Prefs.addRejectedKey(key)
                    val expired = validation.optInt("expired") == 1
                    Handler(Looper.getMainLooper()).post {
                        AppState.keyRejected.value =
                            if (expired) R.string.key_needs_new else R.string.key_not_on_server
                    }
                    return@Thread
                }
                // Binding sends a fingerprint from Prefs.fpForNewKey for this key and host.
                val bound = Api.keyBind(key, Prefs.fpForNewKey(key, host), host)
                val err = bound.optString("error")
                HostService.instance?.log("key accept ${GuestSign.keyHash(key).take(8)} host=$host bind=${err.ifBlank { bound.optString("bound") }}")
                if (err.isNotBlank()) {
                    // Only a network error leaves the key unmarked, so a later attempt can still
                    // bind it. Every other error rejects it for good.
                    if (err != "no_network") { Prefs.markKeyProcessed(key); Prefs.addRejectedKey(key) }
                    Handler(Looper.getMainLooper()).post {
                        AppState.keyRejected.value = when (err) {
                            "no_network" -> R.string.key_add_network_error
                            "expired" -> R.string.key_needs_new
                            "already_bound" -> R.string.key_already_bound
                            "needs_new_key" -> R.string.key_needs_new
                            else -> R.string.key_not_on_server
                        }
                    }
                    return@Thread
                }
                // The key is stored locally first; the returned local id ties together hidden
                // objects, runtime, bundle and push topics.
                val localId = Prefs.addGuestKey(key, "", host)
                Prefs.clearHiddenObjectsFor(localId)
                Prefs.markKeyProcessed(key)
                Handler(Looper.getMainLooper()).post {
                    // The service may not be running yet, so one retry is made after 3 seconds; if
                    // it is still absent, nothing more happens.
                    val svc = HostService.instance
                    if (svc != null) svc.addGuestRuntime(localId, key, host)
                    else Handler(Looper.getMainLooper()).postDelayed({
                        HostService.instance?.addGuestRuntime(localId, key, host)
                    }, 3000)
                }
                // A guest secret carried inline with the key is stored and its bundle ingested; an
                // ingest failure does not undo the added key.
                if (inlineKGuest != null) {
                    Prefs.setIncomingGuestKGuest(localId, inlineKGuest)
                    runCatching {
                        Vault.ingestGuestBundle(localId, key, inlineKGuest)
                    }
                }
                runCatching { FcmTopics.subscribe(localId, key) }
                Handler(Looper.getMainLooper()).post {
                    // The success notice appears only when the server reported the host as active;
                    // the key is kept either way.
                    if (allowed) AppState.keyJustAdded.value = true
                }
            } catch (e: Exception) {
                HostService.instance?.log("key accept ${GuestSign.keyHash(key).take(8)}: ${e.javaClass.simpleName} ${e.message?.take(100)}")
                Handler(Looper.getMainLooper()).post {
                    AppState.keyRejected.value = R.string.key_add_network_error
                }
                Handler(Looper.getMainLooper()).post {
                    AppState.errorSnack.value = R.string.key_add_network_error
                }
            } finally {
                // Releasing the key here, whatever the outcome, lets a later attempt start a new
                // thread.
                synchronized(acceptingKeys) { acceptingKeys.remove(key) }
            }
        }.start()
    }

    /**
     * Runs ShareIn.accept off the main thread and maps its result to AppState on the UI thread;
     * results not listed change nothing.
     */
    private fun redeemInvite(grp: String, wk: String?, host: String) {
        Thread {
            val res = ShareIn.accept(grp, wk, host)
            runOnUiThread {
                when (res) {
                    ShareIn.Result.OK -> AppState.delegatedKeyPending.value = true
                    ShareIn.Result.ALREADY_HAVE -> AppState.infoSnack.value = R.string.add_key_already
                    ShareIn.Result.NONE, ShareIn.Result.INVALID -> AppState.errorSnack.value = R.string.invite_not_valid
                    ShareIn.Result.PARENT_REVOKED -> AppState.errorSnack.value = R.string.invite_parent_revoked
                    ShareIn.Result.ALREADY_BOUND -> AppState.keyRejected.value = R.string.key_already_bound
                    ShareIn.Result.NETWORK -> AppState.errorSnack.value = R.string.key_add_network_error
                    else -> {}
                }
            }
        }.start()
    }

    /**
     * Asks for notification permission on API 33 and later, and activity recognition on API 29 and
     * later. The launcher is registered during onCreate, before the activity is started, as
     * registerForActivityResult requires. The result is ignored.
     */
    private fun requestNeededPermissions() {
        val perms = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT >= 29) perms.add(Manifest.permission.ACTIVITY_RECOGNITION)
        if (perms.isNotEmpty()) {
            val launcher: ActivityResultLauncher<Array<String>> =
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
            launcher.launch(perms.toTypedArray())
        }
    }
}
