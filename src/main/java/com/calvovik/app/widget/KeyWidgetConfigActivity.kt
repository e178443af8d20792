/*
 * Lets the user bind a home-screen widget to one action. The launcher starts the activity with a
 * widget id, and the activity shows a Compose list built from AppState.computeActions(). Each row
 * shows the action's label and avatar tile, taken from any override saved in Prefs. Picking a row
 * saves the widget-to-action binding, draws the widget through KeyWidgetProvider.render and
 * returns RESULT_OK with the id. Every other exit leaves the result as cancelled.
 */
package com.calvovik.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calvovik.app.R
import com.calvovik.app.data.Action
import com.calvovik.app.data.AppState
import com.calvovik.app.store.Prefs
import com.calvovik.app.ui.components.AVATAR_PRESET_COLORS
import com.calvovik.app.ui.components.AVATAR_PRESET_DRAWABLES
import com.calvovik.app.ui.components.avatarPresetIndex
import java.io.File

/**
 * Configure step of the Key widget: the launcher starts it with the new widget id; picking an
 * action binds and renders the widget and returns RESULT_OK, anything else leaves it cancelled.
 */
class KeyWidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so that back, finish() or a crash leaves the result as
        // cancelled, and the launcher then drops the half-added widget.
        setResult(RESULT_CANCELED)
        // A null intent and a missing extra both end up as INVALID_APPWIDGET_ID, so both are
        // caught by the check below.
        val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a real widget id there is nothing to bind, so the activity closes with the
        // result still cancelled.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }
        // Runs before setContent because the pick callback and every ActionRow read or write
        // Prefs.
        Prefs.init(this)
        setContent {
            MaterialTheme {
                // In onPick, the binding is stored first, then the widget is drawn, then the id is
                // echoed back with RESULT_OK; setResult has to come before finish() for the
                // launcher to see it.
                ConfigScreen(
                    onPick = { action ->
                        Prefs.setWidgetBinding(widgetId, action.key)
                        KeyWidgetProvider.render(this, AppWidgetManager.getInstance(this), widgetId)
                        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                        finish()
                    },
                    onCancel = { finish() },
                )
            }
        }
    }
}

/**
 * Picker for the Key widget's action. Tapping an action calls [onPick];
 * when there is nothing to pick, a button calls [onCancel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigScreen(onPick: (Action) -> Unit, onCancel: () -> Unit) {
    // Computed once and kept across recompositions, so the list does not change while this screen
    // is open.
    val actions = remember { AppState.computeActions() }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.widget_config_title)) })
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // An empty list shows the hint and a Cancel button, which only calls finish(), so the
            // result stays cancelled.
            if (actions.isEmpty()) {
                // Nothing to pick: show a hint and a way back.
                Box(
                    Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.widget_config_empty),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedButton(onClick = onCancel) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by action.key, so the keys must be unique; LazyColumn throws
                    // when two items share a key.
                    items(actions, key = { it.key }) { action ->
                        val onItemClick = remember(onPick, action) { { onPick(action) } }
                        // The click lambda is remembered per onPick and action, so the row gets
                        // the same callback instance across recompositions.
                        ActionRow(action = action, onClick = onItemClick)
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionRow(action: Action, onClick: () -> Unit) {
    val context = LocalContext.current
    // Read once per action key, not on every recomposition; first is the label override and second
    // is the icon source, either a preset or a file path.
    val override = remember(action.key) { Prefs.getOverride(action.key) }
    // A null label override falls back to the action's own label.
    val label = override.first ?: action.originalLabel
    val iconSource = override.second
    val presetIdx = avatarPresetIndex(iconSource)
    // Counts as an uploaded image only if the source is not a preset and the file still exists; a
    // path to a deleted file is treated as having no image.
    val isUploaded = iconSource != null && presetIdx == null && File(iconSource).exists()
    // Without an override or uploaded image, fall back to the first preset.
    val shownPreset = presetIdx ?: if (!isUploaded) 0 else null
    // Background colour: for a missing file, shownPreset is 0 and the colour is
    // AVATAR_PRESET_COLORS[0]. For an uploaded image, shownPreset is null and the grey fallback
    // sits behind the picture. An index past the colour list also gives grey.
    val bg = shownPreset?.let { idx ->
        AVATAR_PRESET_COLORS.getOrNull(idx) ?: Color(0xFF607D8B)
    } ?: Color(0xFF607D8B)

    val rowClick = remember(onClick) { { onClick() } }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = rowClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar tile: uploaded image, preset drawable, or plain colour.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: an uploaded image takes priority, and a preset drawable is
            // drawn only when there is none.
            when {
                isUploaded -> AsyncImage(
                    model = File(iconSource!!),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
                )
                // Indexes the drawables list directly, unlike the colours, so shownPreset must be
                // a valid index into AVATAR_PRESET_DRAWABLES.
                shownPreset != null -> Image(
                    painter = painterResource(AVATAR_PRESET_DRAWABLES[shownPreset]),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> {}
            }
        }
        Spacer(Modifier.width(14.dp))
        // The weight lets the text column take all the width left after the 44dp tile and the
        // spacer.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            // The secondary line is left out when sourceLabel is empty or only whitespace, so the
            // row keeps a single line of text.
            if (action.sourceLabel.isNotBlank()) {
                Text(
                    action.sourceLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
