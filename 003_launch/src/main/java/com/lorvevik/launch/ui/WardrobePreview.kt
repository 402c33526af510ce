package com.lorvevik.launch.ui

import android.graphics.Bitmap

/** One wardrobe card: the skin, whether it uses the slim model, and the equipped flag. */
data class WardrobePreview(
    val skin: Bitmap?,
    val slim: Boolean,
    val equipped: Boolean
)
