package com.calvovik.app.net

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A websocket that keeps itself connected: after a drop it reconnects with a growing pause
 * (1 s, 2 s, 4 s … 30 s) until [close]. States passed to onState: "open" on every (re)open, and
 * strings starting with "closed" or "error" when the socket goes away.
 */
class WsClient(
    private val url: String,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (String) -> Unit,
    private val onLog: (String) -> Unit,
) {
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false
    // Each connect gets a new generation; callbacks of an older socket are ignored.
    @Volatile private var gen = 0
    private var attempt = 0

    /** Time of the last open or received message on the current connection; 0 before any. */
    @Volatile var lastActivityMs = 0L
        private set

    // Holding the lock while the socket starts makes onOpen wait until connect() has returned.
    @Synchronized
    fun connect() {
        if (closed) return
        live += this
        val myGen = ++gen
        lastActivityMs = 0L
        NetRoute.client(Net.rest, forWs = true).newWebSocket(Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(this@WsClient) {
                        if (myGen != gen) { webSocket.cancel(); return }
                        ws = webSocket
                        attempt = 0
                        lastActivityMs = System.currentTimeMillis()
                    }
                    onLog("ws open $url")
                    onState("open")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (myGen != gen) return
                    lastActivityMs = System.currentTimeMillis()
                    val obj = try { JSONObject(text) } catch (_: Exception) {
                        onLog("ws bad message: ${text.take(80)}"); return
                    }
                    onMessage(obj)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    lost(myGen, "closed $code $reason")

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    lost(myGen, "error ${t.javaClass.simpleName}: ${t.message}")
            })
    }

    private fun lost(myGen: Int, why: String) {
        val delay: Long
        synchronized(this) {
            if (myGen != gen) return
            ws = null
            delay = minOf(30_000L, 1_000L shl minOf(attempt, 5))
            attempt++
        }
        onLog("ws $why, again in ${delay}ms")
        onState(why)
        if (!closed) timer.schedule({ if (myGen == gen) connect() }, delay, TimeUnit.MILLISECONDS)
    }

    fun send(obj: JSONObject) {
        val s = ws ?: run { onLog("ws not open, dropped ${obj.optString("type")}"); return }
        s.send(obj.toString())
    }

    /** Drops the current socket and connects again at once. */
    fun forceReconnect(reason: String) {
        if (closed) return
        onLog("ws reconnect: $reason")
        val old = synchronized(this) { gen++; attempt = 0; ws.also { ws = null } }
        old?.cancel()
        onState("closed $reason")
        connect()
    }

    fun close() {
        closed = true
        live -= this
        val old = synchronized(this) { gen++; ws.also { ws = null } }
        old?.close(1000, null)
    }

    companion object {
        private val live = CopyOnWriteArraySet<WsClient>()
        private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ws-reconnect").apply { isDaemon = true } }

        /** Reconnects every open client, e.g. when the routing rules changed. */
        fun reconnectAll(reason: String) = live.forEach { it.forceReconnect(reason) }
    }
}
