/*
 * Wraps the account server's JSON HTTP API and owns the launcher's login session. Tokens live in a
 * state flow, are loaded lazily from the session store on first need, and are written back only
 * for remembered logins. Public suspend methods move to the IO dispatcher, and anything touching
 * the session takes one mutex before calling the locked helpers, so refreshes and account checks
 * never interleave. Authorized calls share one path: it finishes a half-done token rotation,
 * retries once after a 401 using a refreshed token, and clears the session when the server says it
 * has ended. Account-scoped calls also require the caller's account id to still match the
 * logged-in user.
 */
package com.lorvevik.launch.data

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Redirects are not followed and failed connections are not retried, so each request goes only to
 * the configured base URL and the client sends it at most once; the call timeout caps a whole
 * exchange at 25 seconds.
 */
class AccountApi internal constructor(
    private val vault: SessionStore,
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    /**
     * Guards every read-modify-write of the session; authorizedLocked, loadSession and
     * clearSession assume the caller already holds it.
     */
    private val sessionLock = Mutex()
    private val session = MutableStateFlow<Session?>(null)
    /**
     * Stays true until the stored session has been read once, which lets hasSession report a login
     * without reading the store at startup.
     */
    @Volatile private var needsLoad = vault.hasSavedSession
    /**
     * Set after a remembered session is refreshed and cleared once the store save succeeds; if
     * that save throws it stays set, and the next authorized call retries it.
     */
    @Volatile private var rotationNeedsSave = false
    /**
     * Id of the user the tokens belong to; account-scoped requests compare against it to reject
     * work started for a previous account.
     */
    private val sessionOwner = MutableStateFlow<String?>(null)
    internal val sessionAccountId: StateFlow<String?> = sessionOwner.asStateFlow()
    private var sessionUserId: String?
        get() = sessionOwner.value
        set(value) {
            sessionOwner.value = value
        }
    private val random = SecureRandom()
    /**
     * Emits only on logged-in/logged-out transitions, not on every token rotation.
     */
    internal val sessionActive: Flow<Boolean> = session.map { it != null }.distinctUntilChanged()
    internal val socialPresence = SocialPresenceController { SystemClock.elapsedRealtime() }
    /**
     * A stored session that is not yet loaded counts as present, so this can be true before any
     * token is in memory.
     */
    val hasSession get() = session.value != null || needsLoad

    /**
     * Reads the store at most once, after which the in-memory value is used even when null. If
     * load throws, needsLoad stays set and the next call tries again.
     */
    private fun loadSession(): Session? {
        if (needsLoad) {
            session.value = vault.load()
            needsLoad = false
        }
        return session.value
    }

    // Only set when the base URL is a bare https origin without path, query, fragment or user info.
    internal val appearanceOrigin: String? = runCatching { URI(baseUrl) }.getOrNull()?.takeIf {
        // A trailing slash makes rawPath non-empty, so a base URL ending in "/" yields null and
        // disables appearance calls.
        it.scheme == "https" &&
            it.host != null &&
            it.rawUserInfo == null &&
            it.rawPath.isEmpty() &&
            it.rawQuery == null &&
            it.rawFragment == null
    }?.toASCIIString()

    /**
     * True only when baseUrl equals the fixed URL that get() passes in.
     */
    internal val supportsGameLogin get() = baseUrl == "https://account.example"

    /**
     * Makes one blocking call and returns the parsed body; an empty or non-JSON body becomes an
     * empty object. A non-2xx status becomes ApiFailure carrying the status, the server's message
     * or a fallback naming the code, and its code, with a blank code mapped to null. Any
     * IOException, including timeouts, becomes status 0.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        rawBody: RequestBody? = null,
        timeoutMs: Long? = null,
    ): JSONObject {
        val request = Request.Builder().url(baseUrl + path).header("Accept", "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        // GET, HEAD and a DELETE without a body send no body; other methods send the JSON body, or
        // {} when none is given, because OkHttp rejects POST, PUT and PATCH without a body.
        val empty = method == "GET" || method == "HEAD" || (method == "DELETE" && body == null)
        request.method(method, rawBody ?: if (empty) null else (body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        try {
            return client.newCall(request.build()).apply {
                // Overrides the client's 25-second call timeout for this call only; appearance
                // requests pass 4000 ms.
                timeoutMs?.let { timeout().timeout(it, TimeUnit.MILLISECONDS) }
            }.execute().use { response ->
            val text = response.body.string()
            val data = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!response.isSuccessful) throw ApiFailure(response.code, data.optString("message", "Sunucu isteği tamamlayamadı (${response.code})."), data.optString("code").ifBlank { null })
            data
        }
        } catch (_: IOException) {
            throw ApiFailure(0, "Hesap sunucusuna ulaşılamıyor. Bağlantını kontrol edip tekrar dene.")
        }
    }

    suspend fun register(nickname: String, email: String, password: String, confirmation: String): String = withContext(Dispatchers.IO) {
        request("POST", "/v1/auth/register", JSONObject()
            .put("nickname", nickname.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("passwordConfirmation", confirmation)).getString("message")
    }

    suspend fun resend(identity: String): String = withContext(Dispatchers.IO) {
        request("POST", "/v1/auth/verification/resend", JSONObject().put("identity", identity.trim())).getString("message")
    }

    suspend fun enrollAuthMe(nickname: String, email: String, password: String, localPassword: String): String = withContext(Dispatchers.IO) {
        request("POST", "/v1/auth/authme", JSONObject()
            .put("nickname", nickname.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("localPassword", localPassword)).getString("message")
    }

    /**
     * Runs under the lock so an in-flight refresh cannot overwrite the new tokens. A remembered
     * login is saved to the store; otherwise the store is cleared, so the next process start has
     * nothing to load. If the save throws, no in-memory state changes.
     */
    suspend fun login(identity: String, password: String, remember: Boolean, localPassword: String = ""): User = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            val payload = JSONObject().put("identity", identity.trim()).put("password", password).put("remember", remember)
            if (localPassword.isNotEmpty()) payload.put("localPassword", localPassword)
            val data = request("POST", "/v1/auth/login", payload)
            val tokens = Session(data.getString("accessToken"), data.getString("refreshToken"), remember)
            val user = User.from(data.getJSONObject("user"))
            if (remember) vault.save(tokens) else vault.clear()
            needsLoad = false
            rotationNeedsSave = false
            sessionUserId = user.id
            socialPresence.reset()
            session.value = tokens
            user
        }
    }

    /**
     * Takes the lock and delegates, for calls that need no account-id check.
     */
    private suspend fun authorized(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            authorizedLocked(method, path, body)
        }
    }

    /**
     * The caller must hold sessionLock. It loads the session, retries any pending save, and
     * finishes a rotation left with a retry id before sending. On a 401 it refreshes and repeats
     * the request exactly once, so a second 401 reaches the caller.
     */
    private fun authorizedLocked(
        method: String,
        path: String,
        body: JSONObject?,
        rawBody: RequestBody? = null,
        timeoutMs: Long? = null,
    ): JSONObject {
        // With no session at all it fails as 401 without touching the network.
        val current = loadSession() ?: throw ApiFailure(401, "Yeniden giriş yapmalısın.")
        saveRotation(current)
        val active = if (current.refreshRetryId == null) current else finishRotation(current, timeoutMs)
        return try {
            request(method, path, body, active.accessToken, rawBody, timeoutMs)
        } catch (ex: ApiFailure) {
            // Only a 401 triggers a refresh; every other failure passes straight through.
            if (ex.status != 401) throw ex
            // The retry id is stored before refreshing so an interrupted rotation can be finished later.
            val retryId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(32).also(random::nextBytes))
            // The pending copy is also published in memory, so readProfile sees the retry id and
            // takes the locked path instead of its fast path.
            val pending = active.copy(refreshRetryId = retryId)
            // Only remembered sessions are persisted; a session-only login keeps the retry id in
            // memory alone.
            if (pending.remembered) vault.save(pending)
            session.value = pending
            val refreshed = finishRotation(pending, timeoutMs)
            request(method, path, body, refreshed.accessToken, rawBody, timeoutMs)
        }
    }

    /**
     * Publishes the tokens returned by refresh and saves them at once for remembered sessions. If
     * a refresh failure means the session has ended, the local session is cleared before the error
     * is rethrown.
     */
    private fun finishRotation(pending: Session, timeoutMs: Long?): Session = try {
        refresh(pending, timeoutMs).also {
            rotationNeedsSave = it.remembered
            session.value = it
            saveRotation(it)
        }
    } catch (ex: ApiFailure) {
        if (sessionEnded(ex)) clearSession()
        throw ex
    }

    /**
     * A 401 counts as ended when the server's code says so or its message matches one of three
     * fixed texts; any other 401 from refresh is rethrown without logging out.
     */
    private fun sessionEnded(ex: ApiFailure) = ex.status == 401 && (
        ex.code == "SESSION_ENDED" ||
            ex.message in setOf(
                "Oturumun sona erdi.",
                "Oturum geçerli değil.",
                "Oturum güvenlik nedeniyle kapatıldı. Yeniden giriş yap.",
            )
        )

    /**
     * Sends the refresh token together with the current retry id; org.json drops a null value, so
     * the retryId field is left out when none is pending. The new session keeps the remembered
     * flag.
     */
    private fun refresh(current: Session, timeoutMs: Long? = null): Session {
        val data = request("POST", "/v1/auth/refresh", JSONObject()
            .put("refreshToken", current.refreshToken)
            .put("retryId", current.refreshRetryId), timeoutMs = timeoutMs)
        return Session(data.getString("accessToken"), data.getString("refreshToken"), current.remembered)
    }

    /**
     * Does nothing unless an earlier save after rotation failed.
     */
    private fun saveRotation(current: Session) {
        if (!rotationNeedsSave) return
        vault.save(current)
        rotationNeedsSave = false
    }

    /**
     * The in-memory reset is in finally so the user is logged out locally even when clearing the
     * store throws; that store error still propagates.
     */
    private fun clearSession() {
        try {
            vault.clear()
        } finally {
            sessionUserId = null
            socialPresence.reset()
            session.value = null
            needsLoad = false
            rotationNeedsSave = false
        }
    }

    /**
     * Updates sessionUserId from the server's answer, so later account checks match the user the
     * token really belongs to.
     */
    suspend fun me(): User = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            User.from(authorizedLocked("GET", "/v1/me", null).getJSONObject("user")).also {
                sessionUserId = it.id
            }
        }
    }

    internal suspend fun gameLoginProof(userId: String, challenge: String): String {
        if (!supportsGameLogin) throw ApiFailure(403, "Oyun girişi kullanılamıyor.")
        return authorized("POST", "/v1/game-login/proof", JSONObject()
            .put("userId", userId)
            .put("challenge", challenge)).optString("proof")
    }

    /**
     * A null image deletes the skin. Otherwise the PNG must be 1 to 24,576 bytes, or require
     * throws before any request is made.
     */
    internal suspend fun publishAppearanceSkin(userId: String, png: ByteArray?) {
        if (png == null) {
            appearanceRequest(userId, "DELETE", "/v1/appearance/me/skin")
            return
        }
        require(png.size in 1..24_576)
        val body = png.toRequestBody("image/png".toMediaType())
        appearanceRequest(userId, "PUT", "/v1/appearance/me/skin?model=classic", rawBody = body)
    }

    internal suspend fun appearanceEquipment(userId: String): Map<CosmeticsCategory, String?> {
        val equipped = appearanceRequest(userId, "GET", "/v1/appearance/me").getJSONObject("equipped")
        // Every category gets an entry; a missing or non-string value maps to null.
        return CosmeticsCategory.entries.associateWith { equipped.opt(it.key) as? String }
    }

    internal suspend fun requestAppearanceChallenge(userId: String, minecraftName: String) = appearanceRequest(
        userId,
        "POST",
        "/v1/appearance/game-session/challenge",
        JSONObject().put("minecraftName", minecraftName),
    )

    internal suspend fun issueAppearanceSession(userId: String, identity: String, serverId: String? = null): JSONObject {
        // Only microsoft takes a serverId, and it must have one: ("microsoft", null) and
        // ("viewer", "x") both fail the check.
        require(identity in setOf("authme", "microsoft", "viewer") && (identity == "microsoft") == (serverId != null))
        val body = JSONObject().put("identity", identity)
        serverId?.let { body.put("serverId", it) }
        return appearanceRequest(userId, "POST", "/v1/appearance/game-session", body)
    }

    /**
     * Checks the origin and the account id under the same lock as the request, so a login in
     * between cannot redirect the call to another user; every call uses a 4-second timeout.
     */
    private suspend fun appearanceRequest(
        userId: String,
        method: String,
        path: String,
        body: JSONObject? = null,
        rawBody: RequestBody? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            if (appearanceOrigin == null || sessionUserId != userId)
                throw ApiFailure(403, "Oyun görünümü için doğrulanmış launcher oturumu gerekiyor.")
            authorizedLocked(method, path, body, rawBody, 4_000)
        }
    }

    /**
     * Fast path without the lock: with tokens in memory and no pending rotation or save, it uses
     * the current access token and falls back to the locked path only on a 401. A session not yet
     * loaded reads as null and so goes to the locked path, which loads it.
     */
    private suspend fun readProfile(path: String): JSONObject = withContext(Dispatchers.IO) {
        val loaded = session.value
        if (loaded == null || loaded.refreshRetryId != null || rotationNeedsSave)
            return@withContext authorized("GET", path)
        try {
            request("GET", path, token = loaded.accessToken)
        } catch (ex: ApiFailure) {
            if (ex.status != 401) throw ex
            authorized("GET", path)
        }
    }

    suspend fun hubProfile(previous: HubProfile?): HubProfile = withContext(Dispatchers.IO) {
        readHubProfile(readProfile("/v1/me/hub-profile"), previous)
    }

    internal suspend fun socialPlayerProfile(path: String): JSONObject {
        // Accepts only the caller's own profile or the query form of the profile path.
        require(path == "/v1/social/profile/me" || path.startsWith("/v1/social/profile?"))
        return readProfile(path)
    }

    suspend fun requestPasswordReset(identity: String): String = withContext(Dispatchers.IO) {
        request("POST", "/v1/auth/password/request", JSONObject().put("identity", identity.trim())).getString("message")
    }

    internal suspend fun socialRequest(method: String, path: String, body: JSONObject? = null): JSONObject {
        require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE"))
        // Confines calls to /v1/social/ and rejects any path containing "..".
        require(path.startsWith("/v1/social/") && !path.contains(".."))
        return authorized(method, path, body)
    }

    internal suspend fun cosmeticsRequest(method: String, path: String, body: JSONObject? = null, accountId: String? = null): JSONObject {
        require(method in setOf("GET", "POST", "PUT", "DELETE"))
        // removeSuffix allows each of the four endpoints with or without "?catalog=2"; when
        // accountId is given, the call is tied to that account.
        require(path.removeSuffix("?catalog=2") in setOf("/v1/cosmetics/state", "/v1/cosmetics/claim", "/v1/cosmetics/purchase", "/v1/cosmetics/equip"))
        return if (accountId == null) authorized(method, path, body) else collectionRequest(accountId, method, path, body)
    }

    internal suspend fun ownedRewards(accountId: String): List<OwnedReward> {
        val inventory = collectionRequest(accountId, "GET", "/v1/rewards/state").getJSONArray("inventory")
        if (inventory.length() == 0) return emptyList()
        // The catalog is fetched without a token, and only when the inventory is non-empty.
        val catalog = withContext(Dispatchers.IO) { request("GET", "/v1/rewards/catalog").getJSONArray("rewards") }
        return readOwnedRewards(inventory, catalog)
    }

    /**
     * Without a heartbeat it reads progression; with one it posts the heartbeat.
     */
    internal suspend fun progressionRequest(accountId: String, heartbeat: JSONObject? = null): JSONObject =
        if (heartbeat == null) collectionRequest(accountId, "GET", "/v1/progression")
        else collectionRequest(accountId, "POST", "/v1/progression/heartbeat", heartbeat)

    private suspend fun collectionRequest(
        accountId: String, method: String, path: String, body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            // Fails with 403 when the active account changed after the caller captured accountId.
            if (sessionUserId != accountId) throw ApiFailure(403, "Etkin launcher hesabı değişti.")
            authorizedLocked(method, path, body)
        }
    }

    suspend fun presence(value: String): User = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            User.from(authorizedLocked("PATCH", "/v1/me", JSONObject().put("presence", value)).getJSONObject("user")).also {
                // The local presence controller follows the presence in the user the server
                // returns.
                socialPresence.update(SocialPresence.fromAccount(it.presence))
            }
        }
    }

    internal suspend fun renewSocialPresence(autoIdle: Boolean, accountId: String?) = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            // A null accountId skips the check; a mismatch fails as 401 here rather than 403.
            if (accountId != null && accountId != sessionUserId) {
                throw ApiFailure(401, "Etkin launcher hesabı değişti.")
            }
            val body = JSONObject()
            if (autoIdle) body.put("autoIdle", true)
            val data = authorizedLocked("POST", "/v1/social/presence/heartbeat", body)
            socialPresence.update(SocialPresence.fromWire(data.getString("status")))
        }
        // Makes the function return Unit rather than the value of the locked block.
        Unit
    }

    /**
     * Local state is cleared first, then the loaded tokens are revoked on the server. A failed
     * store read still logs out locally but skips revocation. Revocation errors other than 401
     * propagate after the local logout.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            val current = try {
                loadSession()
            } catch (_: SessionStorageFailure) {
                null
            }
            clearSession()
            current?.let(::revokeSession)
        }
        Unit
    }

    /**
     * On a 401 it refreshes and retries logout with the new access token; a 401 from the refresh
     * or the retry is ignored and anything else propagates.
     */
    private fun revokeSession(current: Session) {
        try {
            request("POST", "/v1/auth/logout", JSONObject()
                .put("refreshToken", current.refreshToken)
                .put("retryId", current.refreshRetryId), current.accessToken)
        } catch (ex: ApiFailure) {
            if (ex.status != 401) throw ex
            try {
                request("POST", "/v1/auth/logout", token = refresh(current).accessToken)
            } catch (retry: ApiFailure) {
                if (retry.status != 401) throw retry
            }
        }
    }

    /**
     * The local session is cleared only after the server accepts the deletion, so a failed request
     * leaves the user logged in.
     */
    suspend fun delete(password: String) = withContext(Dispatchers.IO) {
        sessionLock.withLock {
            authorizedLocked("DELETE", "/v1/me", JSONObject().put("password", password))
            clearSession()
        }
        Unit
    }

    /**
     * Unauthenticated; it needs no session and takes no lock.
     */
    suspend fun bootstrap(): JSONObject = withContext(Dispatchers.IO) { request("GET", "/v1/bootstrap") }

    companion object {
        private var instance: AccountApi? = null

        /**
         * Builds the single instance lazily under the companion's monitor and passes the
         * application context, so no activity is kept alive.
         */
        @Synchronized
        internal fun get(context: Context): AccountApi = instance ?: AccountApi(
            SessionVault(context.applicationContext),
            "https://account.example",
        ).also { instance = it }
    }
}
