/*
 * Renders one remote source inside a rounded card, using an ExoPlayer-backed PlayerView or a Coil
 * image depending on what detectVideo finds in the URL's scheme and path. Both branches write to
 * the same status and aspect state. Player or request listeners move status from Loading to Ok or
 * Error and set aspect from the media's pixel size. A 15-second watchdog turns a status still at
 * Loading into a timeout error. The overlay drawn after the media reads status to show a spinner,
 * an error panel with a humanizeError message, or nothing, while buildStreamAuthHeaders builds a
 * map in the shape the headers parameter takes.
 */
package com.calvovik.app.ui.components

import android.content.Context
import android.util.Base64
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.calvovik.app.R
import kotlinx.coroutines.delay

/**
 * Auto-detects stream vs image by URL, then renders via
 *  - ExoPlayer (Media3) for .m3u8 (HLS), .mpd (MPEG-DASH), .mp4, .webm, .mkv, rtsp://, rtmp://
 *  - Coil for anything else
 *
 * Custom HTTP headers (e.g. basic auth, bearer token) flow into:
 *  - DefaultHttpDataSource (ExoPlayer)
 *  - Coil ImageRequest headers
 */
@Composable
fun StreamView(
    url: String,
    cacheKey: String,
    prevCacheKey: String?,
    headers: Map<String, String> = emptyMap(),
    onError: (Throwable) -> Unit = {},
    onSuccess: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Remembered per url, so the branch is decided once per URL and never flips while the same URL
    // is shown.
    val isVideo = remember(url) { detectVideo(url) }
    // Keyed on url only: a new URL restarts at Loading with a 16:9 box, while a change of headers
    // alone keeps the current status and aspect.
    var status by remember(url) { mutableStateOf<StreamStatus>(StreamStatus.Loading) }
    var aspect by remember(url) { mutableStateOf(16f / 9f) }

    // Restarts on each url change, which cancels the previous countdown; it acts only if no
    // listener has set Ok or Error within 15 seconds.
    LaunchedEffect(url) {
        delay(15_000)
        if (status is StreamStatus.Loading) {
            // The caller receives a plain RuntimeException, while the panel shows the localized
            // timeout string.
            status = StreamStatus.Error(ctx.getString(R.string.stream_timeout))
            onError(RuntimeException("stream timeout"))
        }
    }

    // The height is bounded to 120–320 dp first, then the aspect ratio sizes the box within it.
    // Very tall or very wide media is letterboxed by FIT for video and cropped by Crop for images.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp, max = 320.dp)
            .aspectRatio(aspect)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isVideo) {
            // Keyed on url and headers, so a change in either builds a new player, and the
            // DisposableEffect below releases the old one.
            val player = remember(url, headers) {
                // 1) HTTP data source with custom headers (auth, etc.)
                val httpFactory = DefaultHttpDataSource.Factory().apply {
                    // With an empty map, no default request properties are set on the factory.
                    if (headers.isNotEmpty()) setDefaultRequestProperties(headers)
                }
                // 2) Wrap with the default multi-scheme data source
                val dataSourceFactory = DefaultDataSource.Factory(ctx, httpFactory)
                // 3) Plug into MediaSourceFactory so media items reuse the data source
                val mediaSourceFactory = DefaultMediaSourceFactory(ctx)
                    .setDataSourceFactory(dataSourceFactory)
                ExoPlayer.Builder(ctx)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build().apply {
                        setMediaItem(MediaItem.fromUri(url))
                        // Plays through once; at the end the player stops instead of restarting.
                        repeatMode = Player.REPEAT_MODE_OFF
                        // Playback starts by itself as soon as the player is ready, with no user
                        // action.
                        playWhenReady = true
                        addListener(object : Player.Listener {
                            override fun onPlayerError(error: PlaybackException) {
                                // Player errors end up in the same status as image errors, so both
                                // show the same overlay with a humanized message.
                                status = StreamStatus.Error(humanizeError(ctx, error))
                                onError(error)
                            }
                            override fun onPlaybackStateChanged(state: Int) {
                                // Only STATE_READY is handled; buffering and ended states leave
                                // status as it is, so a stream that stalls after first becoming
                                // ready stays Ok.
                                if (state == Player.STATE_READY) {
                                    status = StreamStatus.Ok
                                    onSuccess()
                                }
                            }
                            override fun onVideoSizeChanged(videoSize: VideoSize) {
                                // Zero sizes, such as an unknown size, are skipped so aspect never
                                // becomes 0 or NaN; a 720×1280 portrait stream gives 0.5625.
                                if (videoSize.width > 0 && videoSize.height > 0) {
                                    aspect = videoSize.width.toFloat() / videoSize.height
                                }
                            }
                        })
                        // prepare() runs inside remember, so loading begins as soon as the player
                        // is built, before the view is attached.
                        prepare()
                    }
            }
            // Ties the player's lifetime to the composition: it is released when the composable
            // leaves or when a new url or headers key replaces it.
            DisposableEffect(player) { onDispose { player.release() } }
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        this.player = player
                        // No transport controls, so playback cannot be paused from the card.
                        useController = false
                        // FIT letterboxes the video inside the box, while the image branch crops.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                // A rebuilt player replaces the released one in the same view.
                update = { it.player = player },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Caching is keyed by cacheKey, not url, so two URLs sharing a key share cached
            // results.
            val request = ImageRequest.Builder(ctx).apply {
                data(url)
                memoryCacheKey(cacheKey)
                diskCacheKey(cacheKey)
                // While the new image loads, any bitmap still in memory under prevCacheKey is
                // shown as the placeholder, so a refresh under a new key avoids a blank frame; a
                // null key means no placeholder.
                placeholderMemoryCacheKey(prevCacheKey)
                crossfade(true)
                // Browser-like UA unless the caller supplies one. User headers can override.
                if (headers.keys.none { it.equals("User-Agent", true) }) {
                    // The check above ignores case, so a caller key such as "user-agent" also
                    // suppresses this default.
                    setHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                    )
                }
                // Applied after the default, so a caller header with the same name replaces it,
                // since setHeader replaces rather than appends.
                headers.forEach { (k, v) -> setHeader(k, v) }
                // onStart does nothing because status already starts at Loading for each url. On
                // success, aspect changes only when both intrinsic sizes are positive, because
                // drawables without a fixed size report -1; for example, 800×600 gives 1.333.
                listener(
                    onStart = {},
                    onError = { _, result: ErrorResult ->
                        status = StreamStatus.Error(humanizeError(ctx, result.throwable))
                        onError(result.throwable)
                    },
                    onSuccess = { _, result: SuccessResult ->
                        val w = result.drawable.intrinsicWidth
                        val h = result.drawable.intrinsicHeight
                        if (w > 0 && h > 0) aspect = w.toFloat() / h.toFloat()
                        status = StreamStatus.Ok
                        onSuccess()
                    },
                )
            }.build()
            // Crop fills the whole box, so once aspect matches the image nothing is lost; before
            // that, or when the height clamp applies, edges are cut.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // Drawn after the media so it sits on top; the Ok case draws nothing and leaves the media
        // visible.
        when (val s = status) {
            is StreamStatus.Loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(8.dp),
                    strokeWidth = 3.dp,
                )
            }
            is StreamStatus.Error -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.92f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A fixed headline; the specific cause from humanizeError appears beneath it.
                    Text(
                        text = ctx.getString(R.string.stream_unavailable),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = s.message,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            StreamStatus.Ok -> {}
        }
    }
}

/**
 * Checks the scheme first, then the path's extension; any other URL, including a stream whose path
 * lacks one of these extensions, goes to the image branch.
 */
private fun detectVideo(url: String): Boolean {
    val u = url.lowercase()
    if (u.startsWith("rtsp://") || u.startsWith("rtmp://")) return true
    val path = u.substringBefore('?').substringBefore('#')
    return path.endsWith(".m3u8") ||
        path.endsWith(".mpd") ||
        path.endsWith(".mp4") ||
        path.endsWith(".webm") ||
        path.endsWith(".mkv")
}

/**
 * Maps an exception message to a localized string through substring checks in a fixed order, where
 * the first match wins.
 */
private fun humanizeError(ctx: Context, e: Throwable): String {
    // Only the first 120 characters are examined and shown, so a keyword past that point is never
    // matched.
    val raw = e.message.orEmpty().take(120)
    // Order matters: a message containing both "403" and "timeout" yields the 403 text. The status
    // checks are plain substrings, so a 403 or 404 anywhere in the message matches too.
    return when {
        "403" in raw -> ctx.getString(R.string.stream_err_403)
        "404" in raw -> ctx.getString(R.string.stream_err_404)
        "certificate" in raw.lowercase() || "ssl" in raw.lowercase() -> ctx.getString(R.string.stream_err_ssl)
        raw.contains("Unable to connect", ignoreCase = true) ||
            raw.contains("Failed to connect", ignoreCase = true) ||
            raw.contains("ConnectException", ignoreCase = true) ->
            ctx.getString(R.string.stream_err_connect)
        // Matches only when the class name appears in the message text itself; the exception's
        // actual type is never inspected.
        raw.contains("UnknownHostException", ignoreCase = true) -> ctx.getString(R.string.stream_err_dns)
        "timeout" in raw.lowercase() -> ctx.getString(R.string.stream_err_timeout)
        raw.contains("ParserException", ignoreCase = true) ||
            raw.contains("UnsupportedFormat", ignoreCase = true) -> ctx.getString(R.string.stream_err_format)
        // A blank or null message maps to the generic unknown string, and any other unmatched
        // message is shown as is, capped at 120 characters.
        raw.isBlank() -> ctx.getString(R.string.stream_err_unknown)
        else -> raw
    }
}

/**
 * Convert (type, value, header) config into a header map suitable for both
 * ExoPlayer DefaultHttpDataSource and Coil ImageRequest.
 *  - none       → {}
 *  - bearer     → Authorization: Bearer <value>
 *  - basic      → Authorization: Basic <base64(value)>  (caller passes "user:pass")
 *  - header     → {header: value}
 */
fun buildStreamAuthHeaders(
    authType: String,
    authValue: String,
    authHeader: String,
): Map<String, String> = when (authType) {
    "bearer" -> if (authValue.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $authValue")
    "basic" -> if (authValue.isBlank()) emptyMap()
               else mapOf(
                   "Authorization" to "Basic " + Base64.encodeToString(
                       authValue.toByteArray(Charsets.UTF_8),
                       Base64.NO_WRAP,
                   ),
               )
    "header" -> if (authHeader.isBlank() || authValue.isBlank()) emptyMap()
                else mapOf(authHeader to authValue)
    else -> emptyMap()
}
