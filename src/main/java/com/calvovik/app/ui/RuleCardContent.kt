/*
 * Renders the geo section of a guest rule card: an optional switch to take geo from the owner
 * template, a point and corridor editor, and a radius field. Each edit calls saveGuestTemplate
 * with an update lambda, and refresh also keys the remembered owner lookup, so a new value
 * re-reads Prefs.
 */
package com.calvovik.app.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.calvovik.app.R
import com.calvovik.app.store.Prefs

@Composable
internal fun RuleCardContent(
    ruleCard: ColumnScope,
    keyId: Int,
    isIncoming: Boolean,
    bleId: Int?,
    numId: Int,
    template: Prefs.GuestTemplate,
    ctx: Context,
    snack: (String) -> Unit,
    simpleLook: Boolean,
    refresh: MutableState<Int>,
    keyHost: String,
) {
    // Example: keyId 5, not incoming and bleId null gives editable; keyId 0, an incoming key or
    // any non-null bleId makes it false.
    val editable = keyId != 0 && !isIncoming && bleId == null
    // refresh өзгергенде владелец шаблоны Prefs-тен қайта оқылады.
    val refreshValue = refresh.value
    // Keyed on numId and refresh.value, so the lookup reruns after each refresh bump instead of on
    // every recomposition.
    val ownerTemplate = remember(numId, refreshValue) {
        if (editable) Prefs.getGuestTemplate("", 0, numId) else null
    }
    // Владелецте геонүкте немесе треугольник бар ма.
    val hasShared = ownerTemplate != null &&
        ((ownerTemplate.geoLat != null && ownerTemplate.geoLon != null) || ownerTemplate.corridors.isNotEmpty())
    // true = гео владелецтің шаблонынан алынады.
    val off = editable && template.geoFromOwner
    // The switch also shows when geoFromOwner is already set but the owner has no geo, so it can
    // still be turned off.
    if (editable && (hasShared || template.geoFromOwner)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.automation_geo_as_object),
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // Turning on clears this template's own point, corridors and gate radius; turning off
            // only drops the flag, so cleared values are not restored.
            Switch(checked = template.geoFromOwner, onCheckedChange = { on ->
                saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId,
                    refresh, { t ->
                        if (on) t.copy(geoLat = null, geoLon = null,
                                corridors = emptyList(), gateRadiusM = null, geoFromOwner = true)
                        else t.copy(geoFromOwner = false)
                    })
            })
        }
        Spacer(Modifier.height(4.dp))
    }
    // In owner mode the editors show Prefs.resolveGeoFromOwner output; corridor saves set geoMode
    // to zone for an empty list, else route, and a missing gate radius shows as 20.
    val resolved = if (off) Prefs.resolveGeoFromOwner(template, numId) else template
    // Объект режимі қосулы, бірақ владелецте гео жоқ — тек статус көрсетіледі.
    if (off && !hasShared) StatusLine(stringResource(R.string.automation_geo_object_unset))
    else GeoPointEditor(
        ctx, stringResource(R.string.guest_tpl_point),
        resolved.geoLat, resolved.geoLon,
        { glat, glon ->
            saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId,
                refresh, { t -> t.copy(geoLat = glat, geoLon = glon) })
        },
        snack, simpleLook = simpleLook, isIncoming = isIncoming,
        geoLevel = template.geoLevel, shared = off, corridors = resolved.corridors,
        gateRadiusM = resolved.gateRadiusM ?: 20,
        onCorridors = { corridors, gateRadius ->
            saveGuestTemplate(template, bleId, keyId, isIncoming, keyHost, numId,
                refresh, { t -> t.copy(corridors = corridors, gateRadiusM = gateRadius, geoMode = if (corridors.isEmpty()) "zone" else "route") })
        },
    )
    // Радиус тек нүкте үшін; треугольник болса радиус өрісі көрсетілмейді.
    if (off) {
        // Owner mode shows the resolved radius read-only, 30 when unset, and only when the owner
        // has geo and no corridors.
        if (hasShared && resolved.corridors.isEmpty())
            FieldSection(stringResource(R.string.guest_tpl_radius)) { StatusLine("${resolved.radiusM ?: 30} м") }
    } else if (template.corridors.isEmpty())
        // Otherwise the editable radius appears only while this template has no corridors.
        FieldSection(stringResource(R.string.guest_tpl_radius)) { RadiusFieldContent(template, simpleLook, isIncoming, bleId, keyId, keyHost, numId, refresh) }
}
