/*
 * Edits an object's gate point and its route lines on an osmdroid map inside a full-screen dialog.
 * The caller's point and lines are copied into Compose state as osmdroid GeoPoints. Taps on a
 * transparent layer set the gate. While drawing, a canvas layer collects screen offsets that
 * become a route once drawing ends. Each edit bumps version, which makes the AndroidView update
 * block rebuild the Polyline and Marker overlays from that state. The header and controls share
 * the same state objects, and onSave is passed only to the header.
 */
package com.calvovik.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvovik.app.R
import com.calvovik.app.store.Prefs
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Full-screen map of an object's gate (its geo point) and the routes (corridors) drawn to it.
 * A tap places the gate while there is none or while moving it; a drag draws a route while drawing.
 */
@Composable
internal fun CorridorMap(
    readOnly: Boolean,
    gate0: Prefs.GeoPoint?,
    lines0: List<List<Prefs.GeoPoint>>,
    onDismiss: () -> Unit,
    onSave: (gate: Prefs.GeoPoint?, lines: List<List<Prefs.GeoPoint>>) -> Unit,
) {
    val ctx = LocalContext.current
    // Local copy of the gate. Null means no gate yet, which also brings up the tap layer for
    // placing one.
    val gate = remember { mutableStateOf(gate0?.let { GeoPoint(it.lat, it.lon) }) }
    // Each caller line is copied point by point, so edits here never touch lines0.
    val lines = remember { mutableStateListOf<List<GeoPoint>>().apply { lines0.forEach { l -> add(l.map { GeoPoint(it.lat, it.lon) }) } } }
    val drawing = remember { mutableStateOf(false) }
    val relocate = remember { mutableStateOf(false) }
    // Screen offsets of the stroke in progress, in the pixel space of the map view beneath the
    // canvas.
    val stroke = remember { mutableStateListOf<Offset>() }
    // Change counter read by the AndroidView update block; bump it after any edit the map must
    // show.
    val version = remember { mutableIntStateOf(0) }
    val mapView = remember {
        // Set before the MapView is built, so tile requests carry the app's package name as user
        // agent.
        Configuration.getInstance().userAgentValue = ctx.packageName
        MapView(ctx).apply {
            setMultiTouchControls(true)
            // With a gate, the map opens close on it at zoom 17; without one, it opens wide at
            // zoom 3 centred on 0,0.
            controller.setZoom(if (gate.value != null) 17.0 else 3.0)
            controller.setCenter(gate.value ?: GeoPoint(0.0, 0.0))
        }
    }
    // Created once and added to the overlays. The update block removes only Polyline and Marker
    // overlays, so this one stays.
    val myLoc = remember { MyLocationNewOverlay(GpsMyLocationProvider(ctx), mapView).also { mapView.overlays.add(it) } }
    DisposableEffect(Unit) {
        // A failure to start location updates is swallowed, and the map still opens.
        runCatching { myLoc.enableMyLocation() }
        // Stops location updates and releases the map view when the dialog leaves composition.
        onDispose { myLoc.disableMyLocation(); mapView.onDetach() }
    }
    // A finished stroke (drawing ended with points left) becomes one route on the map.
    LaunchedEffect(drawing.value) {
        if (!drawing.value && stroke.isNotEmpty()) {
            // Each offset is converted with the projection as it is now; while drawing, the canvas
            // lies over the map and takes the drags. onFinishStroke has already emptied one-point
            // strokes, so a stored route has at least two points.
            lines.add(stroke.map { mapView.projection.fromPixels(it.x.toInt(), it.y.toInt()) as GeoPoint })
            stroke.clear()
            version.bump()
        }
    }
    // Back is routed to ClearStroke only while drawing is on.
    BackHandler(drawing.value, ClearStroke(stroke, drawing))
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Reading version subscribes this block, so each bump reruns it; it then rebuilds
            // every route and the gate marker from state and redraws.
            AndroidView({ mapView }, Modifier.fillMaxSize(), update = { mv ->
                version.intValue
                mv.overlays.removeAll { it is Polyline || it is Marker }
                lines.forEach { line -> mv.overlays.add(Polyline(mv).apply { setPoints(line) }) }
                gate.value?.let { g -> mv.overlays.add(Marker(mv).apply { position = g }) }
                mv.invalidate()
            })
            // The drawing canvas and the tap layer never exist together, so taps cannot move the
            // gate while drawing.
            if (drawing.value) Canvas(Modifier.fillMaxSize().pointerInput(Unit) {
                detectDragGestures(onDragStart = { stroke.add(it) }) { change, _ -> stroke.add(change.position) }
            }) {
                // Joins consecutive points, so a stroke of zero or one point draws nothing.
                stroke.zipWithNext { a, b -> drawLine(Color(0xFFFFB300), a, b, strokeWidth = 6f) }
            } else if (!readOnly && (gate.value == null || relocate.value)) Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // This layer exists only when the map is editable and the gate is missing or being
                // moved. A tap converts its pixel to a map point.
                detectTapGestures { o ->
                    gate.value = mapView.projection.fromPixels(o.x.toInt(), o.y.toInt()) as GeoPoint
                    // Once the gate is set and relocate is false, the layer is dropped, so later
                    // taps and drags reach the map again.
                    relocate.value = false
                    version.bump()
                }
            })
            Column(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color(0x99000000)).padding(12.dp)) {
                CorridorMapHeader(readOnly, ctx, gate, lines, onDismiss, onSave, drawing, relocate)
            }
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color(0x99000000)).padding(12.dp)) {
                PlateIcon(Icons.Outlined.MyLocation, stringResource(R.string.corridor_my_location), CenterOnLocation(myLoc, mapView))
                // The fourth argument is true once six or more routes exist.
                CorridorMapControls(readOnly, lines, gate, lines.size >= 6, drawing, stroke, version, relocate)
            }
        }
    }
}

/** Ends the stroke being drawn; a single point is no route and is dropped. */
internal fun onFinishStroke(stroke: SnapshotStateList<Offset>, drawing: MutableState<Boolean>) {
    // Clearing first matters: the LaunchedEffect keyed on drawing then sees an empty stroke and
    // adds no route.
    if (stroke.size < 2) stroke.clear()
    drawing.value = false
}

/** The map's next step: place the gate, move it, finish the stroke, draw the first route, or done. */
internal fun hint(ctx: Context, hasGate: Boolean, drawing: Boolean, relocate: Boolean, lineCount: Int): String = when {
    // The order decides the hint: relocating wins over everything, then a missing gate, then
    // drawing. For example, hasGate, not drawing and lineCount 3 give the done text formatted with
    // 3.
    relocate -> ctx.getString(R.string.corridor_hint_relocate)
    !hasGate -> ctx.getString(R.string.corridor_hint_no_gate)
    drawing -> ctx.getString(R.string.corridor_hint_drawing)
    lineCount == 0 -> ctx.getString(R.string.corridor_hint_step2)
    else -> ctx.getString(R.string.corridor_hint_done_fmt, lineCount)
}

/**
 * Any write here invalidates readers of intValue, such as the map's update block.
 */
internal fun MutableIntState.bump() { intValue++ }

@Composable
internal fun OutlineWhite(icon: ImageVector, text: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A disabled button gets a white border at 0.4 alpha; its content stays white either way.
    OutlinedButton(onClick, modifier, enabled, border = BorderStroke(1.dp, Color.White.copy(alpha = if (enabled) 1f else 0.4f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)) {
        // The icon has no content description, since the text beside it names the action.
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text)
    }
}

@Composable
internal fun PlateIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    FilledIconButton(onClick, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xCC202020), contentColor = Color.White)) {
        Icon(icon, contentDescription)
    }
}
