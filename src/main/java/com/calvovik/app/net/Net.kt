package com.calvovik.app.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The app's base OkHttp clients. Callers route them through NetRoute.client, which adds the
 * per-connect socket factory and DNS choice.
 */
object Net {
    /** Backend REST and websocket calls. Api retries by itself, so OkHttp's silent retry is off. */
    val rest: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Webhooks to user-given URLs: no retry, and redirects are not followed here, because
     * Api.postRawCode follows at most one same-host redirect by hand.
     */
    val webhook: OkHttpClient = rest.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}
