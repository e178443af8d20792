package com.calvovik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calvovik.app.data.AppState
import com.calvovik.app.store.OrgVerify

/** Rounded square carrying an org's logo (absolute, host-relative, or a name under
 *  /img/org/) with a first-initial fallback. */
/** True only when the org is flagged verified and OrgVerify also confirms it for its host. */
fun orgProven(org: AppState.KnownOrg): Boolean = org.verified && OrgVerify.isVerified(org.id, org.host)

@Composable
fun OrgLogo(org: AppState.KnownOrg, size: Dp = 40.dp) {
    val ctx = LocalContext.current
    // An unproven org never displays a logo (only the neutral initials fallback).
    val logo = org.logo.takeIf { org.verified && OrgVerify.isVerified(org.id, org.host) && !it.isNullOrBlank() }
    val remote = logo?.let {
        when {
            it.startsWith("http") -> it
            it.startsWith("/") -> "https://${org.host}$it"
            else -> "https://${org.host}/img/org/$it.png"
        }
    }
    // Locally stored copy of the logo, preferred over the remote URL once downloaded.
    // An org with no logo to show gets no stored copy either.
    val cached = remember(org.id, remote) { remote?.let { OrgLogoStore.ensure(ctx, org.id, it) } }
    // Keyed by org id and URL, so ensure runs once per pair. A download that finishes later shows
    // only after a key changes or this composable re-enters composition.
    val model = cached ?: remote
    // Corner radius scales with size, so 40dp gives about 11.8dp.
    val shape = RoundedCornerShape(size / 3.4f)
    if (model != null) {
        AsyncImage(
            model = model,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // A blank name yields an empty initial. The font is 42% of size, so 40dp gives 16.8sp.
            Text(
                text = org.name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}
