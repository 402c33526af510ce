/*
 * Proves ownership of a game profile to the session server by posting the access token, the
 * dashless profile id and a parsed challenge's server id. Success means HTTP 204 and nothing else.
 * Each request runs on the IO dispatcher through a client derived from the one passed in.
 */
package com.lorvevik.launch.game

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class MojangAppearanceProof(client: OkHttpClient = OkHttpClient()) {
    /**
     * Each call is capped at 4 seconds and never follows redirects or retries, so a failed join
     * fails once and quickly.
     */
    private val network = client.newBuilder()
        .callTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun join(challenge: MojangAppearanceChallenge, identity: GameIdentity) =
        withContext(Dispatchers.IO) {
            // Throws IllegalArgumentException unless the identity is a Microsoft one, its token is
            // 1 to 8,192 characters long, and the challenge has not expired by the local clock.
            require(
                identity.microsoft &&
                    identity.token.length in 1..8_192 &&
                    System.currentTimeMillis() < challenge.expiresAt)
            // A null from canonicalAppearanceUuid throws here, before any request is sent.
            val profile = requireNotNull(canonicalAppearanceUuid(identity.uuid)).replace("-", "")
            val body = JSONObject()
                .put("accessToken", identity.token)
                .put("selectedProfile", profile)
                .put("serverId", challenge.serverId)
            val request = Request.Builder()
                .url("https://sessionserver.mojang.com/session/minecraft/join")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // Any other status, including other 2xx codes, throws IOException, and use closes the
            // response either way.
            network.newCall(request).execute().use { response ->
                if (response.code != 204) throw IOException("Mojang oyun profili doğrulanamadı.")
            }
        }
}
