/*
 * One rendered local appearance: the preview skin, the 64-pixel copy the game gets, and the options
 * it was rendered with. hdSourceSize is the width of a source skin wider than 64, else null.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap

data class LocalAppearance(
    val skin: Bitmap,
    val clientSkin: Bitmap,
    val hasImportedSkin: Boolean,
    val accessories: Set<PreviewAccessory>,
    val tint: SkinTint?,
    val previewMode: SkinPreviewMode,
    val hdSourceSize: Int?,
)
