/*
 * The rewards screen: the ways to earn coins, not offered yet and drawn disabled, above the
 * account's levels, whose rewards are coins on reaching each one. RewardThumbnail draws a reward
 * wherever one is listed: the collection's reward categories and the profiles' earned icons.
 */
package com.lorvevik.launch.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ProgressionState
import com.lorvevik.launch.data.RewardItemKind

/** [latest] is the shell's newest heartbeat result, handed on to LevelsScreen. */
@Composable
internal fun RewardsScreen(api: AccountApi, latest: ProgressionState?) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = RewardsScreenTexts.disabledEarnButtons)
        Box(Modifier.weight(1f)) { LevelsScreen(api, latest) }
    }
}

/**
 * The picture at [assetPath] in the app's assets, framed in the accent of the tier its rarity
 * names (common when unknown); without one, the kind's name in that accent.
 */
@Composable
fun RewardThumbnail(assetPath: String, kind: String, rarity: String, modifier: Modifier = Modifier) {
    val assets = LocalContext.current.assets
    val picture = remember(assets, assetPath) {
        runCatching { assets.open(assetPath).use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
    }
    val tier = RewardTier.entries.firstOrNull { it.name.equals(rarity, ignoreCase = true) } ?: RewardTier.COMMON
    Box(modifier.border(1.dp, tier.accent, MaterialTheme.shapes.small), contentAlignment = Alignment.Center) {
        if (picture != null) Image(picture, tier.label, Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
        else Text(if (kind == RewardItemKind.SKIN.key) "Skin" else "Aksesuar", color = tier.accent, style = MaterialTheme.typography.labelSmall)
    }
}
