package com.calvovik.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.calvovik.app.data.AppState
import com.calvovik.app.host.HostService
import com.calvovik.app.store.Prefs
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes the app's traffic depending on the current WiFi.
 *
 * Rule:
 *  - a BLOCKED network is a WiFi access point that must not carry the traffic;
 *  - on a blocked network Internet goes strictly through the MOBILE network;
 *    if mobile data is not alive (or is roaming) requests are refused and a warning is shown;
 *  - on any other WiFi, and with WiFi off, traffic goes as usual.
 *
 * A WiFi whose name and BSSID cannot be read is treated as possibly blocked.
 */
object NetRoute {

    @Volatile
    private var cellular: Network? = null

    @Volatile
    private var appCtx: Context? = null

    // Whether mobile data has already been requested from the system.
    @Volatile
    private var requested = false

    // The callback of the current mobile data request.
    private var cellCallback: ConnectivityManager.NetworkCallback? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        ensureCellular()

        watchNetworkChanges(ctx.applicationContext)
    }

    /** Requests mobile data from the system, only when blocked networks are registered. */
    @Synchronized
    fun ensureCellular() {
        if (requested) return
        val ctx = appCtx ?: return
        // With no blocked networks, nothing is requested and requested stays false. A later call,
        // for example from onBindFailed, can still make the request.
        if (Prefs.allBlockedNets().isEmpty()) return   // nothing to bind to, leave the OS alone
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // This is set before requestNetwork so that a second call cannot register another request.
        requested = true
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            // A request left from an earlier bind failure is released before the new one.
            cellCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
            cm.requestNetwork(req, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    cellular = network
                    // Pooled connections keep the network they were opened on. Evicting them
                    // forces new connections through the socket factory with the new target.
                    dropPooled()
                    recheck()
                }

                override fun onLost(network: Network) {
                    // A late onLost for an older network must not clear a newer one.
                    if (cellular == network) cellular = null
                    dropPooled()
                    recheck()
                }
            }.also { cellCallback = it })
        } catch (_: Throwable) {
        }
    }

    /**
     * We are waiting for a network if there is none in the system at all, or the
     * active one is CLOSED to the app by Android.
     */
    private fun publishWaiting() {
        // The app is waiting both when there is no default network and when Android blocks the
        // current one for the app.
        val waiting = defaultNet == null || blocked
        // AppState is updated only on the main thread, so the update is posted there.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            AppState.netWaiting.value = waiting
        }
    }

    /** Listeners told with a description of the network whenever a network comes up. */
    private val netUpListeners = CopyOnWriteArrayList<(String) -> Unit>()

    // The last network reported as up: onCapabilitiesChanged also fires
    // when only its parameters change.
    @Volatile
    private var upNet: Network? = null

    fun onNetworkUp(l: (String) -> Unit) {
        netUpListeners.add(l)
    }

    /** Human-readable description of a network. */
    private fun describe(caps: NetworkCapabilities?): String {
        if (caps == null) return "нет сети"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "сотовая"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "другая"
        } + if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            ", проверена" else ", не проверена"
    }

    fun activeDescription(): String = try {
        // Any failure while querying yields "?", so callers always get a string.
        val ctx = appCtx
        val cm = ctx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val net = cm?.activeNetwork
        if (net == null) "нет сети"
        else describe(cm.getNetworkCapabilities(net)) +
            if (blocked) ", закрыта системой" else ""
    } catch (_: Throwable) { "?" }

    @Volatile
    private var defaultNet: Network? = null

    @Volatile
    var blocked = false
        private set

    private var watching = false

    /**
     * Tracks the device's default network and whether Android blocks it for the app.
     */
    @Synchronized
    fun watchNetworkChanges(ctx: Context) {
        if (watching) return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // The default network is seeded before the callback is registered, so publishWaiting has a
        // value before the first onAvailable.
        defaultNet = runCatching { cm.activeNetwork }.getOrNull()
        publishWaiting()

        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    dropPooled()
                    defaultNet = network
                    publishWaiting()
                    recheck()
                }

                override fun onLost(network: Network) {
                    dropPooled()
                    // Forgetting upNet makes the next validation of this same network notify
                    // listeners again.
                    if (upNet == network) upNet = null
                    if (defaultNet == network) {
                        defaultNet = null
                        // The block flag belongs to the lost network. Clearing it keeps the next
                        // default network from inheriting it.
                        blocked = false
                        HostService.instance?.log("сеть: пропала")
                        publishWaiting()
                    }
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Only validated networks count as up.
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
                    // We nudge only when the network itself changed, not its parameters.
                    if (upNet == network) return
                    upNet = network
                    val desc = describe(caps)
                    for (l in netUpListeners) runCatching { l(desc) }
                }

                override fun onBlockedStatusChanged(network: Network, isBlocked: Boolean) {
                    // Block changes on networks other than the current default are ignored.
                    if (network != defaultNet) return
                    if (blocked == isBlocked) return
                    blocked = isBlocked
                    HostService.instance?.log(
                        if (isBlocked) "сеть: система закрыла сеть приложению"
                        else "сеть: система открыла сеть приложению"
                    )
                    publishWaiting()
                    // The network is usable again: tell the listeners.
                    if (!isBlocked) {
                        val desc = activeDescription()
                        for (l in netUpListeners) runCatching { l(desc) }
                    }
                }
            })
            // This is set only after registration succeeds, so a failed registration can be
            // retried by calling again.
            watching = true
        } catch (_: Throwable) {
        }
    }

    /** Name and BSSID of the current WiFi, or null when the active network is not WiFi. */
    fun currentWifi(ctx: Context): Pair<String, String?>? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val net = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(net) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val wm = ctx.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val info = wm?.let { runCatching { it.connectionInfo }.getOrNull() }
        val ssid = info?.ssid?.trim('"')?.trim().orEmpty()
        // Android reports this BSSID, and "<unknown ssid>" below, when it withholds the real
        // values. Both count as unreadable.
        val bssid = info?.bssid?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" }
        // An empty name means the name could not be read.
        return (if (ssid.isNotBlank() && ssid != "<unknown ssid>") ssid else "") to bssid
    }

    /**
     * Decides how traffic is routed on the current network.
     */
    fun decide(ctx: Context): Decision {
        val nets = Prefs.blockedNets()
        val all = Prefs.allBlockedNets()
        if (all.isEmpty()) return Decision(Kind.NORMAL)
        val wifi = currentWifi(ctx) ?: return Decision(Kind.NORMAL)
        val (ssid, bssid) = wifi
        // A network counts as unreadable only when both the name and the BSSID are missing. Either
        // one alone is enough to match.
        val unknown = ssid.isBlank() && bssid == null

        // A readable network must match a blocked one; an unreadable one counts as possibly blocked.
        val match = hit(ssid, bssid, all)
        if (!unknown && match == null) return Decision(Kind.NORMAL, ssid)
        // Matching uses the full list, while own is checked against blockedNets() only. For an
        // unreadable network, own is true whenever blockedNets() is non-empty.
        val own = if (unknown) nets.isNotEmpty() else hit(ssid, bssid, nets) != null

        // Mobile data is used only when it is alive and not roaming.
        return if (cellularAlive() && !roaming(ctx)) {
            // The name stored in the matching entry is preferred. Without a match, the name that
            // was read is used, which may be empty.
            Decision(Kind.CELL, match?.ssid ?: ssid, unknown, own)
        } else {
            Decision(Kind.BANNED, match?.ssid ?: ssid, unknown, own)
        }
    }

    private fun hit(
        ssid: String,
        bssid: String?,
        list: List<Prefs.BlockedNet>,
    ): Prefs.BlockedNet? = list.firstOrNull {
        (it.ssid.equals(ssid, true)) ||
            (it.bssid != null && bssid != null && it.bssid.equals(bssid, true))
    }

    enum class Kind { NORMAL, CELL, BANNED }

    data class Decision(
        val kind: Kind,
        val ssid: String = "",
        val unknownName: Boolean = false,
        val own: Boolean = false,
    )

    // A warning (and a log entry) is written out only when the decision has CHANGED.
    @Volatile
    private var lastDecision: Decision? = null

    private fun current(ctx: Context): Decision {
        val d = decide(ctx)
        // Decision is a data class, so this compares all four fields. A change in ssid or own
        // alone also counts as a new decision and is logged.
        if (d != lastDecision) {
            lastDecision = d
            HostService.instance?.log(
                "маршрут: ${when (d.kind) {
                    Kind.NORMAL -> "обычный"
                    Kind.CELL -> "сотовая"
                    Kind.BANNED -> "НЕТ (запрещённая сеть, сотовой нет)"
                }} wifi='${d.ssid}'${if (d.unknownName) " имя не прочитано" else ""}" +
                    "${if (d.own) " запрет свой" else ""}" +
                    " запретов=${Prefs.allBlockedNets().size} сотовая=${cellularAlive()}"
            )
            // The warning is shown only if the decision still holds after 3 seconds,
            // and is cleared as soon as the network is allowed.
            val show = d.kind == Kind.BANNED || (d.unknownName && d.kind == Kind.CELL)
            android.os.Handler(android.os.Looper.getMainLooper()).run {
                // The delayed check compares with lastDecision, not with the kind. For example,
                // BANNED at 0 s followed by NORMAL at 1 s clears the warning at once, and the 3 s
                // callback then sees a different decision and shows nothing.
                if (show) postDelayed({
                    if (lastDecision == d) AppState.netBan.value = d
                }, 3_000L) else post { AppState.netBan.value = null }
            }
        }
        return d
    }

    /** Re-evaluates the route; errors are ignored. */
    fun recheck() {
        val ctx = appCtx ?: return
        runCatching { current(ctx) }
    }

    /**
     * OkHttp client whose sockets and DNS follow the current decision at connect time.
     *
     * One client per kind (plain and WebSocket), built lazily. The network is chosen at
     * connect, not at creation, so the client follows network changes.
     */
    private var cellClient: okhttp3.OkHttpClient? = null
    private var cellClientWs: okhttp3.OkHttpClient? = null

    fun client(base: okhttp3.OkHttpClient, forWs: Boolean = false): okhttp3.OkHttpClient {
        synchronized(this) {
            val existing = if (forWs) cellClientWs else cellClient
            // One client is cached per kind. The base passed on later calls is ignored.
            if (existing != null) return existing
            val built = base.newBuilder()
                .socketFactory(DynamicSocketFactory())
                .dns(object : okhttp3.Dns {
                    override fun lookup(hostname: String): List<java.net.InetAddress> {
                        // Forbidden — do not even reveal the name with DNS.
                        val net = try { target() } catch (_: Banned) {
                            // Dns.lookup may only fail with UnknownHostException, so Banned is
                            // turned into one here. The name then never reaches any resolver.
                            throw java.net.UnknownHostException("wifi banned, no mobile data")
                        }
                        // A failed lookup on the bound network fails the connection; the name
                        // never goes to the system resolver.
                        if (net != null) return net.getAllByName(hostname).toList()
                        return okhttp3.Dns.SYSTEM.lookup(hostname)
                    }
                }).build()
            if (forWs) cellClientWs = built else cellClient = built
            return built
        }
    }

    /** Traffic is forbidden: blocked WiFi and no mobile data. */
    class Banned : java.net.ConnectException("wifi banned, no mobile data")

    /** Network to bind to, or null for the system default; throws [Banned] when traffic is forbidden. */
    internal fun target(): Network? {
        val ctx = appCtx ?: return null
        /**
         * Every socket creation and DNS lookup runs decide() again, so each connection follows the
         * latest WiFi and mobile state.
         */
        return when (current(ctx).kind) {
            Kind.NORMAL -> null
            Kind.CELL -> cellular
            Kind.BANNED -> throw Banned()
        }
    }

    private fun cellularAlive(): Boolean {
        val net = cellular ?: return false
        val cm = appCtx?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        // A lost network has no capabilities.
        return try { cm.getNetworkCapabilities(net) != null } catch (_: Throwable) { false }
    }

    /** Binding to mobile data failed: forget it and request it again. */
    @Synchronized
    private fun onBindFailed() {
        cellular = null
        requested = false
        // Connections bound to the failed network are evicted before mobile data is requested
        // again.
        dropPooled()
        runCatching { ensureCellular() }
    }

    fun dropPooled() {
        synchronized(this) {
            runCatching { cellClient?.connectionPool?.evictAll() }
            runCatching { cellClientWs?.connectionPool?.evictAll() }
        }
    }

    private fun roaming(ctx: Context): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            val caps = cm?.getNetworkCapabilities(cellular)
            // This is false when there is no mobile network or when it cannot be queried.
            // cellularAlive has already returned false in those cases.
            caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        } catch (_: Throwable) {
            false
        }
    }

    /** Whether mobile data is bound and alive. */
    fun cellularReady(): Boolean = cellularAlive()

    /**
     * Creates sockets on the network chosen by [target] at connect time; if binding fails,
     * requests mobile data again and fails the connection.
     */
    private class DynamicSocketFactory : javax.net.SocketFactory() {
        private fun base(): javax.net.SocketFactory =
            target()?.socketFactory ?: javax.net.SocketFactory.getDefault()

        // Banned is itself a SocketException (through ConnectException), so this catch must stay
        // ahead of the SocketException one. Otherwise a forbidden connection would be taken for a
        // bind failure and mobile data requested again.
        private fun <T> viaCell(make: (javax.net.SocketFactory) -> T): T = try {
            make(base())
        } catch (e: Banned) {
            throw e
        } catch (e: java.net.SocketException) {
            // Binding failed: request mobile data again; this connection fails rather than go
            // through the default network.
            onBindFailed()
            throw e
        }

        override fun createSocket(): java.net.Socket = viaCell { it.createSocket() }
        override fun createSocket(host: String, port: Int) =
            viaCell { it.createSocket(host, port) }

        override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int) =
            viaCell { it.createSocket(host, port, localHost, localPort) }

        override fun createSocket(host: java.net.InetAddress, port: Int) =
            viaCell { it.createSocket(host, port) }

        override fun createSocket(
            address: java.net.InetAddress,
            port: Int,
            localAddress: java.net.InetAddress,
            localPort: Int,
        ) = viaCell { it.createSocket(address, port, localAddress, localPort) }
    }
}
