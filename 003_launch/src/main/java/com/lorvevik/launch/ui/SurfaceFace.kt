/*
 * Describes one drawable face by its corner vertices, fill color and optional texture bitmap.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

internal data class SurfaceFace(
    val corners: List<ModelPoint>,
    val color: Color,
    val texture: Bitmap? = null,
)
