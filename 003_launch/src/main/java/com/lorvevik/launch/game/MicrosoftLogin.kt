/*
 * Signs a user into Minecraft Java with a Microsoft account and keeps that sign-in current. signIn
 * runs the OAuth device-code flow, polling the token endpoint until the user approves, then passes
 * the Microsoft token to exchange. refresh trades a stored refresh token for a new Microsoft token
 * and runs the same exchange. Every HTTP call goes through request on one shared OkHttpClient,
 * which enforces the size limit, checks for cancellation and turns error bodies into IOException
 * messages, so cancel can abort whichever call is running.
 */
package com.lorvevik.launch.game

import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client does not follow redirects, and each call is capped at 35 seconds overall. pause does
 * every wait between polls; the default is coroutine delay, so a cancelled coroutine stops waiting
 * at once.
 */
class MicrosoftLogin(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
    internal val pause: suspend (Long) -> Unit = { delay(it) }
) {
    // Builds a URL-encoded form body, adding the pairs in the order given.
    internal fun form(vararg pairs: Pair<String, String>): RequestBody = FormBody.Builder().apply { pairs.forEach { add(it.first, it.second) } }.build()
    private fun json(value: JSONObject) = value.toString().toRequestBody("application/json".toMediaType())
    // Blocks on execute, so callers must already be on an IO dispatcher, as signIn and refresh
    // are. Returns the parsed JSON body, or throws IOException for unparseable or rejected
    // responses.
    private suspend fun request(url: String, body: RequestBody? = null, bearer: String? = null, oauthPolling: Boolean = false): JSONObject {
        // Throws CancellationException before a network call is made for a coroutine that is
        // already cancelled.
        currentCoroutineContext().ensureActive()
        val request = Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", "JozzLaunch/0.3").apply {
            if (body != null) post(body)
            if (bearer != null) header("Authorization", "Bearer $bearer")
        }.build()
        return client.newCall(request).execute().use { response ->
            currentCoroutineContext().ensureActive()
            val source = response.body.source()
            // Reject responses larger than 1 MiB.
            source.request(1_048_577L)
            // request asks for one byte more than the limit, so a buffer over 1,048,576 bytes
            // proves the body is too large, and require then throws IllegalArgumentException.
            // Otherwise the source is exhausted and the whole body is already buffered.
            require(source.buffer.size <= 1_048_576L) { "Hesap servisi yanıtı beklenenden büyük." }
            val payload = runCatching { JSONObject(source.readUtf8()) }
                .getOrElse { throw IOException("Hesap servisi geçersiz yanıt verdi (${response.code}).") }
            // While polling the device code flow, pending/slow_down errors are returned to the caller.
            if (!response.isSuccessful && (!oauthPolling || payload.optString("error") !in setOf("authorization_pending", "slow_down"))) {
                // Xbox Live XErr codes for account restrictions.
                val message = when (payload.optLong("XErr")) {
                    2148916233L -> "Bu hesap için önce xbox.com üzerinde Xbox profili oluştur."
                    2148916235L, 2148916236L, 2148916237L -> "Xbox bölge veya yaş doğrulaması gerekiyor."
                    2148916238L -> "Xbox aile/yaş izinleri bu girişe izin vermiyor."
                    else -> if (payload.has("error")) oauthMessage(payload.optString("error")) else "Hesap servisi isteği kabul etmedi (${response.code}). Microsoft uygulama erişimini kontrol et."
                }
                throw IOException(message)
            }
            payload
        }
    }

    // Maps OAuth error codes to user-facing messages. Unknown codes get a generic message instead
    // of an exception.
    internal fun oauthMessage(code: String) = when (code) {
        "bad_verification_code", "expired_token" -> "Giriş kodu geçersiz veya süresi dolmuş."
        "authorization_declined", "access_denied" -> "Microsoft girişi onaylanmadı."
        "invalid_client", "unauthorized_client" -> "Microsoft uygulama kaydı bu girişe izin vermiyor. Client ID ve public client ayarını kontrol et."
        "invalid_grant" -> "Microsoft oturumunun süresi doldu. Yeniden giriş yap."
        else -> "Microsoft girişi tamamlanamadı. Hesap ve uygulama izinlerini kontrol et."
    }

    // Microsoft token -> Xbox Live -> XSTS -> Minecraft services, then ownership and profile checks.
    internal suspend fun exchange(ms: JSONObject, id: String): JSONObject {
        // Wraps the Microsoft access token as an RPS ticket prefixed with "d=" to get an Xbox Live
        // user token.
        val xblBody = json(JSONObject()
            .put("Properties", JSONObject().put("AuthMethod", "RPS").put("SiteName", "user.auth.xboxlive.com").put("RpsTicket", "d=${ms.getString("access_token")}"))
            .put("RelyingParty", "http://auth.xboxlive.com")
            .put("TokenType", "JWT"))
        val xbl = request("https://user.auth.xboxlive.com/user/authenticate", xblBody)
        val xstsBody = json(JSONObject()
            .put("Properties", JSONObject().put("SandboxId", "RETAIL").put("UserTokens", JSONArray().put(xbl.getString("Token"))))
            .put("RelyingParty", "rp://api.minecraftservices.com/")
            .put("TokenType", "JWT"))
        // Trades the Xbox Live token for an XSTS token whose relying party is Minecraft services.
        val xsts = request("https://xsts.auth.xboxlive.com/xsts/authorize", xstsBody)
        // The first xui claim supplies uhs, the user hash that is combined with the XSTS token as
        // "XBL3.0 x=uhs;token".
        val display = xsts.getJSONObject("DisplayClaims").getJSONArray("xui").getJSONObject(0)
        val mcBody = json(JSONObject().put("identityToken", "XBL3.0 x=${display.getString("uhs")};${xsts.getString("Token")}"))
        val minecraft = request("https://api.minecraftservices.com/authentication/login_with_xbox", mcBody)
        val accessToken = minecraft.getString("access_token")
        val entitlements = request("https://api.minecraftservices.com/entitlements/mcstore", bearer = accessToken)
        val items = entitlements.getJSONArray("items")
        // Ownership counts only when some entitlement is named game_minecraft or
        // product_minecraft. An empty items array fails here.
        require((0 until items.length()).any { items.getJSONObject(it).optString("name") in setOf("game_minecraft", "product_minecraft") }) { "Bu Microsoft hesabında Minecraft Java sahipliği bulunamadı. Resmî demo ile devam edebilirsin." }
        val profile = request("https://api.minecraftservices.com/minecraft/profile", bearer = accessToken)
        // The profile id must be 32 hex digits, a UUID without dashes, and the name must be 3 to
        // 16 letters, digits or underscores.
        require(profile.getString("id").matches(Regex("[a-fA-F0-9]{32}"))) { "Minecraft profil kimliği geçersiz." }
        require(profile.getString("name").matches(Regex("[A-Za-z0-9_]{3,16}"))) { "Minecraft oyuncu adı geçersiz." }
        // expires_in is clamped to between 1 second and 1 day. For example, 3600 gives now +
        // 3,600,000 ms. xuid falls back to "0" when xid is absent.
        return JSONObject().put("name", profile.getString("name")).put("uuid", profile.getString("id")).put("accessToken", accessToken).put("refreshToken", ms.getString("refresh_token")).put("clientId", id).put("xuid", display.optString("xid", "0")).put("expiresAt", System.currentTimeMillis() + minecraft.getLong("expires_in").coerceIn(1, 86_400) * 1000)
    }

    // Cancels every queued and running call on the shared client, including the synchronous call
    // inside request, which then fails with IOException.
    fun cancel() = client.dispatcher.cancelAll()

    // prompt is called exactly once, on the IO thread, before polling begins.
    suspend fun signIn(clientId: String, prompt: (DeviceLoginPrompt) -> Unit): JSONObject = withContext(Dispatchers.IO) {
        val id = validateClientId(clientId)
        val device = request("$OAUTH/devicecode", form("client_id" to id, "scope" to SCOPE))
        val uri = device.getString("verification_uri")
        // Only an https address whose host exactly matches one of the three names is shown to the
        // user.
        require(uri.startsWith("https://") && URI(uri).host in setOf("microsoft.com", "www.microsoft.com", "login.microsoftonline.com")) { "Microsoft doğrulama adresi doğrulanamadı." }
        // The code's lifetime is clamped to between 1 and 1800 seconds.
        val expiresAt = System.currentTimeMillis() + device.getLong("expires_in").coerceIn(1L, 1800L) * 1000L
        prompt(DeviceLoginPrompt(device.getString("user_code"), uri, expiresAt))
        // Polls no faster than every 5 seconds, whatever the server sends.
        var interval = device.optLong("interval", 5).coerceAtLeast(5)
        if (System.currentTimeMillis() >= expiresAt) throw IOException("Giriş kodunun süresi doldu. Yeniden giriş başlat.")
        pause(interval * 1000)
        // Poll the token endpoint until the user approves, declines or the code expires.
        while (true) {
            currentCoroutineContext().ensureActive()
            val ms = request("$OAUTH/token", form(
                "client_id" to id,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                "device_code" to device.getString("device_code")
            ), oauthPolling = true)
            when (val error = ms.optString("error")) {
                "" -> return@withContext exchange(ms, id)
                "authorization_pending" -> Unit
                "slow_down" -> interval += 5
                else -> throw IOException(oauthMessage(error))
            }
            // Expiry is checked before every wait, so the loop ends with IOException once the
            // device code has lapsed.
            if (System.currentTimeMillis() >= expiresAt) throw IOException("Giriş kodunun süresi doldu. Yeniden giriş başlat.")
            pause(interval * 1000)
        }
        // The loop only exits by return or throw, so this line never runs.
        @Suppress("UNREACHABLE_CODE")
        throw IOException("Microsoft girişi tamamlanamadı.")
    }

    suspend fun refresh(saved: JSONObject, persist: (JSONObject) -> Unit): JSONObject = withContext(Dispatchers.IO) {
        // A token still valid for more than 2 minutes is returned unchanged without any network
        // call.
        if (saved.getLong("expiresAt") > System.currentTimeMillis() + 120_000L) return@withContext saved
        val id = validateClientId(saved.getString("clientId"))
        val ms = request("$OAUTH/token", form("client_id" to id, "grant_type" to "refresh_token", "refresh_token" to saved.getString("refreshToken"), "scope" to SCOPE))
        val rotated = ms.optString("refresh_token")
        if (rotated.isNotBlank()) {
            saved.put("refreshToken", rotated)
            // The rotated refresh token is saved before exchange, so a later failure there does
            // not lose it.
            persist(saved)
        }
        // exchange reads refresh_token from ms, so the stored token is copied in when the response
        // omits it.
        if (!ms.has("refresh_token")) ms.put("refresh_token", saved.getString("refreshToken"))
        val updated = exchange(ms, id)
        // persist is called again with the full new session, which replaces the saved object's
        // contents.
        persist(updated)
        updated
    }

    companion object {
        private const val OAUTH = "https://login.microsoftonline.com/consumers/oauth2/v2.0"
        private const val SCOPE = "XboxLive.signin offline_access"
        /**
         * Accepts only the 8-4-4-4-12 hexadecimal GUID form and throws IllegalArgumentException
         * otherwise. A valid value is returned unchanged.
         */
        fun validateClientId(value: String): String {
            require(value.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))) { "JozzLaunch Microsoft uygulama kimliği henüz ayarlanmadı. Hesaplar ekranındaki bağlantı ayarından Client ID gir." }
            return value
        }
    }
}
