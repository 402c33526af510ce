/*
 * Fixes each reward tier's display label, accent color and thumbnail size in one enum.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Ödül derecesi: etiket, vurgu rengi ve küçük resim boyutu. */
internal enum class RewardTier(
    val label: String,
    val accent: Color,
    val thumbnailSize: Dp,
) {
    /**
     * Listed from highest to lowest tier; thumbnail size drops 4 dp per step, from 32 to 20.
     */
    LEGENDARY("Efsanevi", Color(0xFFFFD477), 32.dp),
    EPIC("Destansı", Color(0xFFD9B6EB), 28.dp),
    RARE("Nadir", Color(0xFF83C9FA), 24.dp),
    COMMON("Yaygın", Color(0xFFB6C4CF), 20.dp),
}
