/*
 * Builds the help screen in Compose: a scrolling column of heading text, six titled help cards, a
 * button that opens a web guide chosen by the device language, and a right-aligned version label.
 * The version is read from the package manager once and remembered. The label also works as a
 * hidden switch: it counts taps in local Compose state and, on the seventh, turns on the app-wide
 * developer flag in Prefs. HelpSection draws each card, and guideUrl builds the address the button
 * opens at click time.
 */
package com.calvovik.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvovik.app.R
import com.calvovik.app.store.Prefs
import java.util.Locale

// Help page: title, help sections, site guide button and the version line.
@Composable
fun HelpScreen() {
    // The context serves the package lookup, the browser launch and both toasts.
    val ctx = LocalContext.current
    // Secret developer mode: tap the version 7 times in a row.
    // Taps 1-3 give no signal, taps 4-6 count down ("N more"),
    // the 7th flips Prefs.devMode on for the whole app.
    var devTaps by remember { mutableStateOf(0) }
    // Computed once while the screen stays in composition. If getPackageInfo throws or versionName
    // is null, the version is empty and the label reads just "v".
    val version = remember {
        try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) { "" }
    }
    // The whole column scrolls, so long help texts stay reachable. Top padding is zero, while the
    // sides and bottom get 16dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.help_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.help_subtitle_short),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))

        // Each card pairs a title resource with its body resource, and the order of these calls is
        // the order on screen.
        HelpSection(stringResource(R.string.help_section_actions), stringResource(R.string.help_c_control))
        HelpSection(stringResource(R.string.help_section_objects), stringResource(R.string.help_c_objects))
        HelpSection(stringResource(R.string.help_section_auto), stringResource(R.string.help_c_auto))
        HelpSection(stringResource(R.string.help_section_guests), stringResource(R.string.help_c_guests))
        HelpSection(stringResource(R.string.help_section_security), stringResource(R.string.help_c_security))
        HelpSection(stringResource(R.string.help_section_permissions), stringResource(R.string.help_c_perm))

        // Opens the site guide in the browser; failures to start an activity
        // are ignored.
        Button(
            onClick = {
                try {
                    // guideUrl runs on every click, so the address follows the current default
                    // locale. If no app handles the view intent, startActivity throws and the
                    // empty catch leaves the tap without effect.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(guideUrl()))
                    )
                } catch (_: Exception) {}
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
        ) {
            Text(
                stringResource(R.string.help_open_guide),
                fontWeight = FontWeight.SemiBold
            )
        }

        // Version line at the end of the page; tapping it unlocks developer mode.
        Spacer(Modifier.height(24.dp))
        // Arrangement.End pushes the version label to the right edge.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "v$version",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable {
                    // Once developer mode is on, taps return early, so the counter stops growing
                    // and no more toasts appear.
                    if (Prefs.devMode) return@clickable
                    // devTaps lives only in remembered state, so leaving the screen resets it to
                    // 0. Nothing resets it based on the time between taps.
                    devTaps++
                    if (devTaps >= 7) {
                        // Because the test is >=, any tap at or past the seventh that gets here
                        // takes this branch, calling setDevMode(true) and showing the confirmation
                        // toast.
                        Prefs.setDevMode(true)
                        Toast.makeText(
                            ctx, ctx.getString(R.string.dev_mode_on), Toast.LENGTH_SHORT
                        ).show()
                    } else if (devTaps >= 4) {
                        // Worked example: on taps 4, 5 and 6 the argument 7 - devTaps is 3, 2 and
                        // 1. Taps 1 to 3 fall through both branches with no toast.
                        Toast.makeText(
                            ctx,
                            ctx.getString(R.string.dev_mode_left_fmt, 7 - devTaps),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

// Site guide URL in the default locale's language, with the unprefixed
// (English) guide when the language is not one of the listed ones.
private fun guideUrl(): String {
    val lang = Locale.getDefault().language
    // For example, language "de" gives the "/de" path prefix, while "en" or "it" give no prefix.
    // Only the language part of the locale counts, so pt-BR and pt-PT both map to "/pt".
    val site = if (lang in setOf("ru", "de", "es", "fr", "pt", "zh")) "/$lang" else ""
    return "https://guide-site.example$site/guide/"
}

// Page section card: title and body text in an elevated card with 16dp radius.
@Composable
private fun HelpSection(title: String, body: String) {
    // The same 16dp shape is passed to the card, so its surface is drawn with these rounded
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // Bottom padding of 12dp spaces consecutive cards in the parent column.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        shape = shape,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            // The body style copies the theme's bodyMedium and overrides only the line height,
            // setting it to 21sp.
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 21.sp)
            )
        }
    }
}
