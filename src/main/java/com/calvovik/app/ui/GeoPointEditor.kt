/*
 * Edits a rule's geo point and radius, and reads the device location once through LocationManager.
 * GeoPointEditor leaves the point itself with the caller through onChange. It keeps only transient
 * state: a fetch-in-progress flag, the last measured distance and whether the route map is open.
 * For each request it hands fetchLocation a callback object that sets the point, finishes a
 * permission request or updates the distance. RadiusEditor checks typed metres against an optional
 * cap before calling onSave. fetchLocation answers each request once, from a recent cached fix or
 * from a single live update with a 30 s timeout.
 */
package com.calvovik.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import com.calvovik.app.R
import com.calvovik.app.store.Prefs

/**
 * The geo point of a rule: set from the current location or removed, the distance to it, and
 * the route map. Locked when the point is the owner's ([shared]) or forced on a received key.
 */
@Composable
internal fun GeoPointEditor(
    ctx: Context,
    title: String,
    lat: Double?,
    lon: Double?,
    onChange: (Double?, Double?) -> Unit,
    snack: (String) -> Unit,
    simpleLook: Boolean,
    isIncoming: Boolean,
    geoLevel: String,
    shared: Boolean,
    corridors: List<List<Prefs.GeoPoint>>,
    gateRadiusM: Int,
    onCorridors: (List<List<Prefs.GeoPoint>>, Int?) -> Unit,
) {
    // Locked hides the set and delete buttons and opens the map read-only; the map button itself
    // stays.
    val locked = shared || (isIncoming && geoLevel == "force")
    val fetching = remember { mutableStateOf(false) }
    // -1 means no distance yet. The distance line appears only once a value of 0 or more is
    // stored.
    val distanceM = remember { mutableStateOf(-1) }
    var mapOpen by remember { mutableStateOf(false) }
    val set: (Double, Double) -> Unit = { a, b -> onChange(a, b); snack(ctx.getString(R.string.automation_geo_saved)) }
    // fetchLocation runs whatever the user answered. Without permission its location calls throw
    // SecurityException, which ends in a null result.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        fetchLocation(ctx, GeoPointPermissionCallback(set, snack, ctx, fetching))
    }
    // Reruns whenever the point changes. Nothing is fetched without a point or location
    // permission, so the distance then keeps its last value.
    LaunchedEffect(lat, lon) {
        if (lat != null && lon != null && hasLocationPermission(ctx)) fetchLocation(ctx, GeoPointDistanceUpdate(lat, lon, distanceM))
    }
    FieldSection(title) {
        StatusLine(if (lat != null && lon != null) stringResource(R.string.guest_tpl_point_set, lat, lon)
            else stringResource(R.string.guest_tpl_point_unset))
        if (lat != null && distanceM.value >= 0) StatusLine(stringResource(R.string.guest_tpl_point_distance_fmt, distanceM.value))
        if (corridors.isNotEmpty()) StatusLine(stringResource(R.string.automation_geo_route_count, corridors.size))
        Row {
            // fetching disables this button and is passed on to the callback object along with set
            // and snack.
            if (!locked) TextButton(enabled = !fetching.value, onClick = {
                fetching.value = true
                if (hasLocationPermission(ctx)) fetchLocation(ctx, GeoPointFetchCallback(set, snack, ctx, fetching))
                else perm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }) { Text(stringResource(R.string.automation_geo_use_current)) }
            if (!locked && lat != null) TextButton({ onChange(null, null); snack(ctx.getString(R.string.automation_geo_removed)) }) {
                Text(stringResource(R.string.delete))
            }
            if (lat != null || corridors.isNotEmpty()) TextButton({ mapOpen = true }) { Text(stringResource(R.string.automation_geo_draw_route)) }
        }
    }
    // onChange fires only when the map returns a gate that differs from the current point; a null
    // gate leaves the point alone. Routes are passed on every save, together with the unchanged
    // gateRadiusM.
    if (mapOpen) CorridorMap(locked, if (lat != null && lon != null) Prefs.GeoPoint(lat, lon) else null, corridors,
        onDismiss = { mapOpen = false },
        onSave = { gate, lines ->
            mapOpen = false
            if (gate != null && (gate.lat != lat || gate.lon != lon)) onChange(gate.lat, gate.lon)
            onCorridors(lines, gateRadiusM)
        })
}

/**
 * Radius of the geo point in metres. Refused: not a number, below 1, or above the owner's
 * radius when the owner forces it on a received key (the bound Vault.mergeIncomingTemplate keeps).
 */
@Composable
internal fun RadiusEditor(radiusM: Int, maxRadiusM: Int?, simpleLook: Boolean, isIncoming: Boolean, geoLevel: String, onSave: (Int) -> Unit) {
    // The cap applies only to received keys at the force level; otherwise max is null and only the
    // minimum of 1 holds.
    val max = maxRadiusM?.takeIf { isIncoming && geoLevel == "force" }
    // Keyed on radiusM, so a newly saved value replaces any text still being typed.
    var text by remember(radiusM) { mutableStateOf(radiusM.toString()) }
    val value = text.toIntOrNull()
    // For example, with max 200, 150 is accepted, while 250 and an empty field are refused and
    // mark the field as an error.
    val ok = value != null && value >= 1 && (max == null || value <= max)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Keeps digits only, at most six, so the value never exceeds 999999 and toIntOrNull cannot
        // overflow.
        OutlinedTextField(text, { text = it.filter(Char::isDigit).take(6) }, Modifier.weight(1f), singleLine = true, isError = !ok,
            label = { Text(stringResource(R.string.guest_tpl_radius)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // ok already implies that value is non-null. Saving is also blocked when the number equals
        // the stored radius.
        TextButton({ if (ok) onSave(value!!) }, enabled = ok && value != radiusM) { Text(stringResource(R.string.save)) }
    }
    if (max != null) StatusLine(stringResource(R.string.guest_tpl_radius_status_max, max))
}

/**
 * Either fine or coarse location is enough.
 */
internal fun hasLocationPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** One location fix for [onResult]: a last fix under 2 minutes old, else the next fix, else null after 30 s. */
@SuppressLint("MissingPermission")
internal fun fetchLocation(ctx: Context, onResult: (Pair<Double, Double>?) -> Unit) {
    // Without a LocationManager, the answer is null at once.
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return onResult(null)
    val providers = try {
        // GPS first, then network, keeping only enabled ones; if the check throws, none are kept.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { lm.isProviderEnabled(it) }
    } catch (_: Exception) { emptyList() }
    // The newest fix among the enabled providers, by its timestamp.
    val last = try { providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } } catch (_: SecurityException) { null }
    // For example, a fix 90 s old passes (90000 < 120000) and is returned at once, on the caller's
    // thread.
    if (last != null && System.currentTimeMillis() - last.time < 2 * 60_000L) return onResult(last.latitude to last.longitude)
    // Live updates use the first enabled provider, so GPS whenever it is on.
    val provider = providers.firstOrNull() ?: return onResult(null)
    val handler = Handler(Looper.getMainLooper())
    // The fix listener and the timeout both run on the main looper, so done needs no locking and
    // onResult runs at most once.
    var done = false
    lateinit var listener: LocationListener
    val finish = { p: Pair<Double, Double>? ->
        if (!done) { done = true; lm.removeUpdates(listener); onResult(p) }
    }
    // finish also unregisters the listener, so one fix ends the request.
    listener = LocationListener { finish(it.latitude to it.longitude) }
    try { lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper()) } catch (_: SecurityException) { return onResult(null) }
    // The timeout is not cancelled after a fix; done turns the late call into a no-op.
    handler.postDelayed({ finish(null) }, 30_000L)
}
