package com.lorvevik.launch.data

import android.graphics.Bitmap

/**
 * A signed-in account's own Hub standing: its rank and its skin texture,
 * both decoded and as PNG bytes (null when it has none).
 */
data class HubProfile(
    val status: HubProfileStatus,
    val rank: String? = null,
    /** Mojang texture URL; null when the account has no skin. */
    val skinUrl: String? = null,
    val slim: Boolean = false,
    /** Decoded skin; null when there is none or it could not be obtained. */
    val skin: Bitmap? = null,
    /** Exact PNG bytes as downloaded. */
    internal val clientPng: ByteArray? = null,
    val rankId: String? = null,
) {
    /** The account has a skin but it couldn't be obtained. Kept apart from a
     *  genuine no-skin so the absence isn't read as a fact when it was a failure. */
    val textureFailed: Boolean get() = skinUrl != null && skin == null
}
