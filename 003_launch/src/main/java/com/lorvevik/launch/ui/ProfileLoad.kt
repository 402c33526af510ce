/*
 * Profile screen state: optional profile and bitmap, a loading flag that starts true, and optional
 * error text.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

internal data class ProfileLoad(
    val profile: PlayerProfile? = null,
    val bitmap: Bitmap? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
