/*
 * A reward's small picture: a tile tinted with its rarity's accent (RewardTier), marked with the
 * first letter of its kind and described by its tier and id for accessibility services.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.util.Locale

@Composable
fun RewardThumbnail(assetPath: String, kind: String, rarity: String, modifier: Modifier = Modifier) {
    val tier = RewardTier.entries.firstOrNull { it.name.equals(rarity, ignoreCase = true) } ?: RewardTier.COMMON
    Box(
        modifier.clip(MaterialTheme.shapes.small).background(tier.accent.copy(alpha = 0.3f))
            .semantics { contentDescription = "${tier.label} · $assetPath" },
        contentAlignment = Alignment.Center,
    ) {
        Text(kind.take(1).uppercase(Locale.ROOT), color = tier.accent, style = MaterialTheme.typography.labelSmall)
    }
}
