/*
 * Wraps a single nullable Bitmap in a data class, so the image may be absent.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

internal data class LoadedArtwork(
    val bitmap: Bitmap?,
)
