/*
 * Turns Hub JSON into skin bitmaps and HubProfile values. readHubProfile branches on the status,
 * reads the rank, checks the skin descriptor through HubTexture.read, and then either reuses the
 * previous profile's skin or downloads it with downloadSkin. loadHubSkin does the same check and
 * download for a bare descriptor on the IO dispatcher. Every download goes through textureClient,
 * which has redirects off and a size cap.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Mojang's texture origin and digest, from the URL Hub hands over. */
internal val mojangTexture = Regex("""https://textures\.minecraft\.net/texture/[a-f0-9]{32,64}""")

/** Upper bound for a downloaded skin. */
private const val MAX_HUB_SKIN_BYTES = 128 * 1024

/**
 * Mojang's texture CDN with redirects off, so the one host the app talks to is
 * the one it reaches.
 */
private val textureClient =
    OkHttpClient.Builder()
        .callTimeout(6, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

/** Fetch a skin from a Hub texture descriptor. */
suspend fun loadHubSkin(descriptor: JSONObject?): Bitmap? =
    withContext(Dispatchers.IO) {
        // A descriptor that fails the check never reaches the network; only the decoded bitmap is
        // returned, and the PNG bytes are dropped.
        HubTexture.read(descriptor)
            ?.let { downloadSkin(it.url) }
            ?.second
    }

/**
 * Decode a Hub profile response. An unknown status throws; [previous] supplies
 * the skin when its URL is unchanged.
 */
fun readHubProfile(
    result: JSONObject,
    previous: HubProfile?,
): HubProfile {
    // getString throws when status is missing, and only "ready" goes on to rank and skin parsing.
    when (result.getString("status")) {
        "not_joined" -> return HubProfile(HubProfileStatus.NOT_JOINED)
        "unlinked" -> return HubProfile(HubProfileStatus.UNLINKED)
        "ready" -> Unit
        else -> throw IOException("Hub profil yanıtı geçersiz.")
    }

    val rank = result.getJSONObject("rank")
    // A missing rank object or label throws, and the label is cut to 64 characters.
    val label = rank.getString("label").take(64)
    // A blank or absent id becomes null.
    val rankId = rank.optString("id").takeIf(String::isNotBlank)

    // With no valid skin descriptor, the profile is ready with a rank but no skin, so
    // textureFailed stays false.
    val skin = HubTexture.read(result.optJSONObject("skin"))
        ?: return HubProfile(
            status = HubProfileStatus.READY,
            rank = label,
            rankId = rankId,
        )

    // Reuse the previous skin when the URL is unchanged and both its bitmap and
    // bytes are held; otherwise download it.
    val fresh = previous?.takeIf {
        // Bitmap and bytes must both be held; a previous profile whose download failed has a null
        // skin, so it is downloaded again.
        it.skinUrl == skin.url && it.skin != null && it.clientPng != null
    }
    val downloaded = if (fresh == null) downloadSkin(skin.url) else null

    // A failed download leaves skinUrl set with a null skin, which makes textureFailed true.
    return HubProfile(
        status = HubProfileStatus.READY,
        rank = label,
        rankId = rankId,
        skinUrl = skin.url,
        slim = skin.slim,
        skin = fresh?.skin ?: downloaded?.second,
        clientPng = fresh?.clientPng ?: downloaded?.first,
    )
}

/**
 * Download `url` and decode it, returning the PNG bytes with the decoded skin.
 * Every failure, an oversized body or a texture not 64 pixels wide gives null.
 */
private fun downloadSkin(url: String): Pair<ByteArray, Bitmap>? {
    val request = Request.Builder().url(url).header("Accept", "image/png").build()
    return try {
        textureClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful || response.body.contentLength() > MAX_HUB_SKIN_BYTES) return null
            val png = readSkinPng(response.body.byteStream(), MAX_HUB_SKIN_BYTES)
            if (png.width != 64) return null
            png.bytes to decodeSkin(png)
        }
    } catch (_: IOException) {
        // Network errors and the six-second call timeout both arrive here as IOException.
        null
    } catch (_: IllegalArgumentException) {
        // Treated exactly like a missing skin.
        null
    }
}
