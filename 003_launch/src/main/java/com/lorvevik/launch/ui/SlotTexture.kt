/*
 * Tracks a skin slot's texture as a ready bitmap, loading or unavailable.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

internal sealed interface SlotTexture {
    data class Ready(val skin: Bitmap) : SlotTexture
    data object Loading : SlotTexture
    data object Unavailable : SlotTexture
}
