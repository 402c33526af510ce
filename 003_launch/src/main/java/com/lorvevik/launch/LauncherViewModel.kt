/*
 * Holds all launcher screen state in one MutableStateFlow of UiState and turns user actions into
 * coroutines on viewModelScope that update it. Account work such as login, enrollment, sign-out
 * and deletion runs through action, which allows one task at a time behind the busy flag.
 * Hub-profile refresh, Microsoft sign-in and game launch each keep their own Job, so a second
 * start is refused while one is still running. Collectors started in init react to changes of the
 * signed-in user and the session: they rebind the voice call, clear the hub profile, and warm and
 * reconcile the wardrobe appearance. A game launch prepares files through GameInstaller, may hand
 * off the account appearance and game login, and then starts the returned Intent.
 */
package com.lorvevik.launch

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvevik.launch.core.MemoryPolicy
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.LocalSettings
import com.lorvevik.launch.data.MinecraftVault
import com.lorvevik.launch.data.ServerAddress
import com.lorvevik.launch.data.ServerEntry
import com.lorvevik.launch.data.SessionStorageFailure
import com.lorvevik.launch.data.TouchOptions
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.data.WardrobeAppearanceSync
import com.lorvevik.launch.game.GameAppearanceHandoff
import com.lorvevik.launch.game.GameIdentity
import com.lorvevik.launch.game.GameInstaller
import com.lorvevik.launch.game.GameLoginHandoff
import com.lorvevik.launch.game.GameMode
import com.lorvevik.launch.game.GameProgress
import com.lorvevik.launch.game.MicrosoftLogin
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.canonicalAppearanceUuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.kdt.pojavlaunch.JozzControls

class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = LocalSettings(application)
    internal val api = AccountApi.get(application)
    internal val appearanceStore = AppearanceStore.get(application)
    internal val wardrobeAppearanceSync = WardrobeAppearanceSync(appearanceStore, api)
    internal val appearanceHandoff = GameAppearanceHandoff(application.cacheDir)
    internal val voiceCall = VoiceCall.get(application)
    private val minecraftVault = MinecraftVault(application)
    private val microsoft = MicrosoftLogin()
    /**
     * These servers always come first in the list. Every update of servers rebuilds it as pinned +
     * settings.customServers(), so they stay listed whatever is removed. The second entry has a
     * null host, so launchServer returns early for it.
     */
    private val pinned = listOf(
        ServerEntry("lorvevik", "Harborland", "play.harborland.example", main = true),
        ServerEntry("tckamc", "Northcraft", null, main = true, builtIn = true)
    )
    /**
     * Filled synchronously from persisted settings. restoring starts true when a stored session
     * exists, so the UI shows restore progress before restore() runs. microsoftName is the name in
     * the stored Microsoft session, or null when the vault holds none.
     */
    internal val mutable = MutableStateFlow(
        UiState(
            restoring = api.hasSession,
            heapMiB = settings.heapMiB,
            reducedMotion = settings.reducedMotion,
            wifiOnly = settings.wifiOnly,
            touch = settings.touchOptions,
            servers = pinned + settings.customServers(),
            gameMode = settings.gameMode,
            offlineName = settings.offlineName,
            microsoftName = minecraftVault.read()?.optString("name"),
            microsoftClientId = settings.microsoftClientId
        )
    )
    val state: StateFlow<UiState> = mutable.asStateFlow()
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Reacts only when the default network reports a validated capability. It retries only when
     * the last restore failed in a way marked retryable. retrySessionRestore then refuses if the
     * view model is busy, is restoring, or already has a session.
     */
    private val sessionNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return
            viewModelScope.launch {
                if (retryRestoreOnReconnect) retrySessionRestore()
            }
        }
    }
    private var microsoftJob: Job? = null
    internal var gameJob: Job? = null
    private var hubProfileJob: Job? = null
    /**
     * Holds the elapsedRealtime of the last refresh start. Null means the next refreshHubProfile
     * call is not throttled.
     */
    private var lastHubRefresh: Long? = null
    /**
     * Set only by restore, and only after a network-level failure, which shows up as ApiFailure
     * status 0. It is cleared at the start of each restore.
     */
    internal var retryRestoreOnReconnect = false
    /**
     * Holds the account id and the route the voice page was opened from. openActiveVoice uses the
     * route only while the same account is still signed in.
     */
    internal var voicePageSource: Pair<String, String>? = null

    /**
     * Non-null only while a launch job is preparing. cancelGame and onCleared use it to stop
     * downloads.
     */
    private var gameInstaller: GameInstaller? = null

    init {
        // Runs before anything else so that the first state already carries memory figures and any
        // recommended heap.
        refreshDevice()
        if (api.hasSession) restore()
        connectivity.registerDefaultNetworkCallback(sessionNetworkCallback)

        // Rebinds account-scoped state whenever the signed-in user changes.
        viewModelScope.launch {
            // collectLatest cancels the previous account's work when the user changes. The end
            // callback ends the call only if the account it was bound as is still the one signed
            // in.
            mutable.map { it.user }
                .distinctUntilChanged()
                .collectLatest {
                    voiceCall.bind(
                        accountId = it?.id,
                        displayName = it?.nickname,
                        end = { activeAs ->
                            if (mutable.value.user?.id == activeAs) voiceCall.callEnd()
                        }
                    )
                    clearHubProfile()
                }
        }

        // Binds the wardrobe of the account in state (none when signed out); a tier change after
        // the hub profile loads rebinds it.
        viewModelScope.launch {
            LauncherViewModelAccountFlow(mutable).distinctUntilChanged().collectLatest { bindAccount(it) }
        }

        viewModelScope.launch {
            // Publishes the equipped skin again whenever the user, the hub profile's verification
            // or the wardrobe changes. collectLatest drops a sync that is still running when newer
            // values arrive.
            combine(LauncherViewModelUserFlow(mutable).distinctUntilChanged(), appearanceStore.wardrobe.filterNotNull()) { user, state ->
                pairWithState(user, state)
            }.collectLatest { syncAppearance(it) }
        }

        viewModelScope.launch {
            // When the API reports the session ended, the signed-in user goes back to the login
            // form.
            api.sessionActive.collect(SessionExpiryCollector(this@LauncherViewModel))
        }
    }

    internal val cosmeticsApi: AccountApi
        get() = api

    internal val socialApi: AccountApi
        get() = api

    /**
     * Fetches the user again and applies the result only if the same account id is still signed
     * in, so a reply that arrives after an account switch is discarded. It returns the Job so that
     * callers can wait for it.
     */
    fun refreshCosmeticBalance(): Job = viewModelScope.launch {
        if (mutable.value.user == null) return@launch
        try {
            val user = api.me()
            mutable.update { if (it.user?.id == user.id) it.copy(user = user) else it }
        } catch (error: Exception) {
            notify(error.message ?: "Bakiye yenilenemedi.", true)
        }
    }

    /**
     * Converts bytes to MiB by integer division by 1048576. For example, 8,000,000,000 bytes
     * becomes 7629 MiB. MemoryPolicy.evaluate then weighs total memory, available memory, the
     * saved heap and whether the process is 64-bit.
     */
    fun refreshDevice() {
        val info = ActivityManager.MemoryInfo()
        getApplication<Application>().getSystemService(ActivityManager::class.java)!!.getMemoryInfo(info)
        val total = info.totalMem / 1048576
        val available = info.availMem / 1048576
        val budget = MemoryPolicy.evaluate(
            total,
            available,
            settings.heapMiB,
            Process.is64Bit()
        )
        // Adopts the recommended heap only when the user never chose one and launching is
        // possible. Otherwise the saved value is kept as it is.
        if (!settings.hasHeapSelection && budget.canLaunch) settings.heapMiB = budget.heapMiB
        mutable.update {
            it.copy(
                heapMiB = settings.heapMiB,
                memory = DeviceMemory(
                    total,
                    available,
                    budget.maximumMiB,
                    budget.heapMiB,
                    budget.canLaunch
                )
            )
        }
    }

    private fun restore() = viewModelScope.launch {
        // Cleared first so that a network callback arriving during this attempt does not start a
        // second restore.
        retryRestoreOnReconnect = false
        mutable.update { it.copy(restoring = true, message = null, canRetrySession = false) }
        try {
            val user = api.me()
            mutable.update { it.copy(user = user, authPanel = "login", error = false) }
            refreshHubProfile()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val cached = api.hasSession
            // A retry is planned only when the session is still stored and the failure was status
            // 0. With status 401, for example, the user instead sees the "could not verify, sign
            // in" message. A SessionStorageFailure, or the loss of the stored session, shows the
            // error's own text.
            retryRestoreOnReconnect = cached && error is ApiFailure && error.status == 0
            val message = when {
                retryRestoreOnReconnect ->
                    "Kayıtlı oturum bekliyor. Bağlantı gelince yeniden denenecek."
                cached && error !is SessionStorageFailure ->
                    "Kayıtlı oturum doğrulanamadı. Oyuncu adın ve şifrenle giriş yapabilirsin."
                else -> error.message ?: "Oturum geri yüklenemedi."
            }
            mutable.update {
                it.copy(
                    message = message,
                    canRetrySession = cached,
                    error = true
                )
            }
        } finally {
            mutable.update { it.copy(restoring = false) }
        }
    }

    internal fun retrySessionRestore() {
        val current = mutable.value
        // Retrying makes sense only after a failed restore that kept the stored session, and only
        // while idle and signed out.
        if (!current.canRetrySession || current.busy || current.restoring || current.hasLauncherSession) return
        restore()
    }

    fun rememberLogin(value: Boolean) {
        mutable.update { it.copy(rememberLogin = value) }
    }

    fun authPanel(value: String) {
        // Ignored while work is running or when the panel is already shown. Switching panels
        // clears the held enrollment password and any pending confirmation email.
        if (mutable.value.busy || mutable.value.restoring || mutable.value.authPanel == value) return
        enrollmentPassword = null
        mutable.update {
            it.copy(
                authPanel = value,
                message = null,
                pendingConfirmationEmail = null,
                error = false
            )
        }
    }

    fun route(value: String) {
        val state = mutable.value
        // A route needs a launcher session, meaning either an account user or a local profile.
        // Profile and cosmetics also need an account user.
        if (!state.hasLauncherSession) return
        if (value in setOf("profile", "cosmetics") && state.user == null) return
        mutable.update {
            // Every navigation closes the voice page state. showVoice sets it again when it
            // navigates to voice.
            it.copy(route = value, message = null, voiceTarget = null, voiceReturnRoute = null)
        }
        if (value == "settings") refreshDevice()
        if (value in setOf("home", "profile", "skin")) refreshHubProfile()
    }

    /**
     * Refreshes at most once every 60 seconds unless forced, and never while a refresh is running,
     * even when forced. For example, with the last start at 100000 ms, a call at 130000 ms returns
     * because 30000 < 60000. The timestamp is set before the request, so a failed attempt also
     * starts the 60-second wait.
     */
    fun refreshHubProfile(force: Boolean = false) {
        val userId = mutable.value.user?.id ?: return
        if (hubProfileJob?.isActive == true) return
        val last = lastHubRefresh
        if (!force && last != null && SystemClock.elapsedRealtime() - last < 60_000) return
        lastHubRefresh = SystemClock.elapsedRealtime()
        hubProfileJob = viewModelScope.launch {
            mutable.update { it.copy(hubProfileLoading = true, hubProfileFailed = false) }
            try {
                // Passes the profile already held in state to api.hubProfile. Each state write
                // below is skipped if another account has signed in meanwhile.
                val profile = api.hubProfile(mutable.value.hubProfile)
                mutable.update { state ->
                    if (state.user?.id != userId) state else state.copy(hubProfile = profile)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { state ->
                    if (state.user?.id != userId) state else state.copy(hubProfileFailed = true)
                }
            } finally {
                mutable.update { state ->
                    if (state.user?.id != userId) state else state.copy(hubProfileLoading = false)
                }
            }
        }
    }

    /**
     * Cancels any request in flight and resets the throttle, so the next account's first refresh
     * runs at once.
     */
    internal fun clearHubProfile() {
        hubProfileJob?.cancel()
        hubProfileJob = null
        lastHubRefresh = null
        mutable.update { it.copy(hubProfile = null, hubProfileLoading = false, hubProfileFailed = false) }
    }

    fun openVoice(target: VoiceTarget?) {
        val current = mutable.value
        if (current.user == null) return
        // An ongoing call's target takes precedence over the requested one, so the page always
        // shows the live call.
        showVoice(voiceCall.state.value.target ?: target, current.route)
    }

    internal fun recordVoicePage(accountId: String?, route: String) {
        voicePageSource = accountId?.let { it to route }
    }

    internal fun openActiveVoice(callId: String) {
        val target = voiceCall.targetFor(callId) ?: return
        if (!api.hasSession) return
        // The recorded route is used only if it was recorded by the current user. Otherwise the
        // page returns to friends.
        val source = voicePageSource
            ?.takeIf { (owner, _) -> owner == mutable.value.user?.id }
            ?.second
            ?: "friends"
        showVoice(target, source)
    }

    private fun showVoice(target: VoiceTarget?, source: String) {
        mutable.update {
            it.copy(
                route = "voice",
                voiceReturnRoute = if (it.route == "voice") it.voiceReturnRoute ?: "friends" else source,
                voiceTarget = target
            )
        }
    }

    internal fun closeVoice() {
        val state = mutable.value
        // Goes through route, so closing voice also clears voiceTarget and voiceReturnRoute and
        // runs route's refreshes.
        if (state.route == "voice") route(state.voiceReturnRoute ?: "friends")
    }

    fun clearMessage() {
        mutable.update { it.copy(message = null) }
    }

    fun notify(message: String, error: Boolean = false) {
        mutable.update { it.copy(message = message, error = error) }
    }

    /**
     * Allows one account task at a time: a call is dropped while busy or restoring. Any
     * non-cancellation error becomes an error notice, and busy is cleared in every case.
     */
    private fun action(work: suspend () -> Unit) {
        if (mutable.value.busy || mutable.value.restoring) return
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, message = null) }
            try {
                work()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notify(error.message ?: "İşlem tamamlanamadı.", true)
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * When non-null, this overrides the password passed to enrollAuthMe. It is cleared when the
     * auth panel changes or when enrollment succeeds.
     */
    internal var enrollmentPassword: String? = null

    fun login(
        identity: String,
        password: String,
        remember: Boolean,
        localPassword: String = ""
    ) = action { LoginAction(identity, this, password, remember, localPassword).perform() }

    fun enrollAuthMe(
        nickname: String,
        email: String,
        password: String,
        localPassword: String
    ) = action {
        // A nickname already held in state wins over the typed one. On success, the panel returns
        // to login with the nickname kept.
        val nick = mutable.value.enrollmentNickname ?: nickname.trim()
        val pwd = enrollmentPassword ?: password
        api.enrollAuthMe(nick, email, pwd, localPassword)
        enrollmentPassword = null
        mutable.update {
            it.copy(
                authPanel = "login",
                message = "E-postana gelen doğrulama bağlantısını aç, ardından giriş yap.",
                enrollmentNickname = nick,
                enrollmentRequired = false,
                pendingConfirmationEmail = null,
                error = false
            )
        }
    }

    fun continueWithLocalProfile(raw: String) {
        val current = mutable.value
        // A local profile can only be chosen while there is no session and nothing is running. An
        // invalid name has already produced an error notice and changes nothing.
        if (current.hasLauncherSession || current.restoring || current.busy) return
        val name = validateOfflineName(raw) ?: return
        settings.selectOfflineProfile(name)
        mutable.update {
            it.copy(
                localProfile = name,
                authPanel = "login",
                route = "home",
                message = null,
                error = false,
                gameMode = GameMode.OFFLINE,
                offlineName = name
            )
        }
    }

    fun register(nickname: String, email: String, password: String, confirmation: String) =
        action {
            val result = api.register(nickname, email, password, confirmation)
            mutable.update { it.copy(authPanel = "login", message = result, error = false) }
        }

    fun resend(identity: String) = action { notify(api.resend(identity)) }

    fun requestPasswordReset(identity: String) =
        action { notify(api.requestPasswordReset(identity)) }

    /**
     * Stops the login and appearance handoffs and any running launch before signing out. A local
     * profile is simply dropped. For an account, the finally block clears the state even if logout
     * throws; action then replaces the sign-out message with the error text.
     */
    fun signOut() {
        GameLoginHandoff.stop()
        clearAppearanceHandoff()
        if (gameJob?.isActive == true) cancelGame()
        val current = mutable.value
        when {
            current.localProfile != null -> mutable.update {
                it.copy(
                    localProfile = null,
                    authPanel = "login",
                    route = "home",
                    message = null
                )
            }

            current.user != null -> action {
                voiceCall.stop()
                try {
                    api.logout()
                } finally {
                    voicePageSource = null
                    clearHubProfile()
                    mutable.update {
                        it.copy(
                            user = null,
                            authPanel = "login",
                            route = "home",
                            message = "Bu cihazdaki oturum kapatıldı.",
                            error = false,
                            voiceTarget = null,
                            voiceReturnRoute = null
                        )
                    }
                }
            }
        }
    }

    fun presence(value: String) {
        if (mutable.value.user == null) return
        // api.presence returns the updated user, which replaces the one in state.
        action { mutable.update { it.copy(user = api.presence(value)) } }
    }

    fun deleteAccount(password: String) {
        if (mutable.value.user == null) return
        // The local cleanup runs only after api.delete succeeds. A failure leaves the session and
        // state untouched and shows the error.
        action {
            api.delete(password)
            GameLoginHandoff.stop()
            clearAppearanceHandoff()
            clearHubProfile()
            voicePageSource = null
            mutable.update {
                it.copy(
                    user = null,
                    authPanel = "login",
                    route = "home",
                    message = "Hesabın silindi.",
                    error = false,
                    voiceTarget = null,
                    voiceReturnRoute = null
                )
            }
        }
    }

    /**
     * Returns true only when the server was saved and the list rebuilt. Any exception from
     * settings becomes an error notice and a false result, so the caller can keep its form open.
     */
    fun addServer(name: String, address: String): Boolean =
        try {
            settings.addServer(name, address)
            mutable.update {
                it.copy(
                    servers = pinned + settings.customServers(),
                    message = "Sunucu listene eklendi.",
                    error = false
                )
            }
            true
        } catch (error: Exception) {
            notify(error.message ?: "Sunucu eklenemedi.", true)
            false
        }

    fun removeServer(id: String) {
        try {
            settings.removeServer(id)
            mutable.update { it.copy(servers = pinned + settings.customServers()) }
        } catch (error: Exception) {
            notify(error.message ?: "Sunucu silinemedi.", true)
        }
    }

    fun heap(value: Int) {
        settings.heapMiB = value
        // Reads back settings.heapMiB rather than using value. refreshDevice then re-evaluates the
        // memory budget with the new heap.
        mutable.update { it.copy(heapMiB = settings.heapMiB) }
        refreshDevice()
    }

    fun reducedMotion(value: Boolean) {
        settings.reducedMotion = value
        mutable.update { it.copy(reducedMotion = value) }
    }

    fun wifiOnly(value: Boolean) {
        settings.wifiOnly = value
        mutable.update { it.copy(wifiOnly = value) }
    }

    fun touch(value: TouchOptions) {
        // Limits the options before storing them, so persisted and shown values always match.
        val bounded = value.bounded()
        settings.touchOptions = bounded
        mutable.update { it.copy(touch = bounded) }
    }

    fun controlEditor(): Intent? =
        try {
            val application = getApplication<Application>()
            // The current touch options are pushed to the engine before the editor opens. Any
            // failure gives an error notice and a null Intent.
            mutable.value.touch.applyToEngine(application)
            JozzControls.editor(application)
        } catch (error: Exception) {
            notify(error.message ?: "Kontrol düzenleyici açılamadı.", true)
            null
        }

    fun resetControls() {
        try {
            val application = getApplication<Application>()
            mutable.value.touch.applyToEngine(application)
            JozzControls.reset(application)
            notify("Seçili düzen sıfırlandı. Önceki düzenin yedeklendi.")
        } catch (error: Exception) {
            notify(error.message ?: "Düzen sıfırlanamadı.", true)
        }
    }

    private fun selectGameMode(mode: GameMode?) {
        settings.gameMode = mode
        mutable.update { it.copy(gameMode = mode) }
    }

    private fun validateOfflineName(raw: String): String? =
        try {
            // GameIdentity.offline rejects bad names with IllegalArgumentException, whose message
            // is shown. On success, its normalized name is returned.
            GameIdentity.offline(raw).name
        } catch (error: IllegalArgumentException) {
            notify(error.message ?: "", true)
            null
        }

    fun selectOffline(raw: String) {
        if (!requireLauncherSession()) return
        // With an account signed in, its nickname is used instead of raw, and only the game mode
        // is persisted. Otherwise raw becomes the persisted local profile.
        val name = validateOfflineName(mutable.value.user?.nickname ?: raw) ?: return
        if (mutable.value.user == null) settings.selectOfflineProfile(name)
        else settings.gameMode = GameMode.OFFLINE
        mutable.update {
            it.copy(
                gameMode = GameMode.OFFLINE,
                localProfile = if (it.localProfile != null) name else null,
                offlineName = if (it.user == null) name else it.offlineName,
                message = "Çevrimdışı profil seçildi.",
                error = false
            )
        }
    }

    fun selectMicrosoft() {
        // Selecting Microsoft needs a linked account name. Without one, the call does nothing.
        if (!requireLauncherSession() || mutable.value.microsoftName == null) return
        selectGameMode(GameMode.MICROSOFT)
        notify("Microsoft profili seçildi.")
    }

    fun clientId(raw: String): Boolean =
        try {
            val normalized = MicrosoftLogin.validateClientId(raw.trim())
            // A changed client id cancels any sign-in and clears the vault, so microsoftName, read
            // back from the vault below, becomes null.
            if (normalized != settings.microsoftClientId) {
                cancelMicrosoft()
                minecraftVault.clear()
            }
            settings.microsoftClientId = normalized
            mutable.update {
                it.copy(
                    microsoftClientId = normalized,
                    microsoftName = minecraftVault.read()?.optString("name"),
                    message = "Microsoft bağlantı ayarı kaydedildi.",
                    error = false
                )
            }
            true
        } catch (_: IllegalArgumentException) {
            notify("Client ID, Microsoft uygulama kaydındaki GUID olmalı.", true)
            false
        }

    fun signInMicrosoft() {
        if (!requireLauncherSession()) return
        // Refused while a sign-in or a game launch is running. A missing client id sends the user
        // to settings instead.
        if (microsoftJob?.isActive == true || gameJob?.isActive == true) return
        if (settings.microsoftClientId.isNullOrBlank()) {
            route("settings")
            notify("Microsoft bağlantısı için önce Harbor Launcher Client ID ayarlanmalı.", true)
            return
        }
        microsoftJob = viewModelScope.launch {
            mutable.update { it.copy(microsoftBusy = true, deviceLogin = null) }
            try {
                // The callback shows each device-code prompt in state while signIn waits for the
                // user. The session is stored before the mode switches to Microsoft.
                val session = microsoft.signIn(settings.microsoftClientId) { prompt ->
                    mutable.update {
                        it.copy(deviceLogin = prompt)
                    }
                }
                minecraftVault.write(session)
                selectGameMode(GameMode.MICROSOFT)
                mutable.update {
                    it.copy(
                        microsoftName = session.getString("name"),
                        message = "Minecraft hesabın bağlandı.",
                        error = false
                    )
                }
            } catch (_: CancellationException) {
                notify("Microsoft girişi iptal edildi.")
            } catch (error: Exception) {
                notify(error.message ?: "Microsoft girişi tamamlanamadı.", true)
            } finally {
                mutable.update { it.copy(microsoftBusy = false, deviceLogin = null) }
            }
        }
    }

    fun cancelMicrosoft() {
        microsoftJob?.cancel()
        // Both the coroutine and MicrosoftLogin's own pending work are cancelled.
        microsoft.cancel()
    }

    fun disconnectMicrosoft() {
        cancelMicrosoft()
        minecraftVault.clear()
        // The game mode is reset only if it was Microsoft.
        if (mutable.value.gameMode == GameMode.MICROSOFT) selectGameMode(null)
        mutable.update { it.copy(microsoftName = null) }
    }

    fun launchServer(server: ServerEntry) {
        val host = server.host ?: return
        // A host that contains ':' is bracketed as an IPv6 literal. For example, ::1 with port
        // 25565 becomes [::1]:25565, while a host name gives name:25565. Anything
        // ServerAddress.parse throws reaches the caller before a launch begins.
        val address = if (':' in host) "[$host]:${server.port}" else "$host:${server.port}"
        ServerAddress.parse(address)
        launchSelectedGame(address)
    }

    private fun requireLauncherSession(): Boolean {
        val state = mutable.value
        // Returns false silently while busy or restoring. It shows a notice only when no session
        // exists.
        if (state.restoring || state.busy) return false
        if (state.hasLauncherSession) return true
        notify("Önce giriş yap veya yerel profil seç.", true)
        return false
    }

    fun cancelGame() {
        clearAppearanceHandoff()
        mutable.update {
            // The "stopping" progress label appears only if a launch is actually running.
            if (it.gameProgress == null) it
            else it.copy(gameProgress = GameProgress("Durduruluyor…"))
        }
        gameJob?.cancel()
        gameInstaller?.cancelDownloads()
        microsoft.cancel()
    }

    fun launchGame() {
        launchSelectedGame()
    }

    fun launchDemo() {
        launchClient(GameMode.DEMO)
    }

    private fun launchSelectedGame(server: String? = null) {
        if (!requireLauncherSession()) return
        // effectiveGameMode is null when no usable profile is selected, and the user is sent to
        // settings.
        val mode = mutable.value.effectiveGameMode
        if (mode == null) {
            route("settings")
            notify("Oynamak için çevrimdışı veya Microsoft profilini seç.")
            return
        }
        launchClient(mode, server)
    }

    private fun launchClient(mode: GameMode, server: String? = null) {
        if (!requireLauncherSession()) return
        // Only one launch at a time, and never during Microsoft sign-in.
        if (gameJob?.isActive == true || microsoftJob?.isActive == true) return
        val launcherUser = mutable.value.user
        // The wardrobe owner, user and game name are captured now, so the later check can detect
        // an account switch during installation.
        val wardrobeOwner = wardrobeAccount(mutable.value)?.key
        val selectedName = mutable.value.gameNickname
        // The hub skin is awaited only for offline play under the account's own name, compared
        // without case. For example, "Steve" and "steve" match.
        val useHubSkin = mode == GameMode.OFFLINE &&
            launcherUser?.nickname?.equals(selectedName, ignoreCase = true) == true
        if (mode == GameMode.MICROSOFT && mutable.value.microsoftName == null) {
            route("settings")
            notify("Önce Microsoft hesabını bağla.")
            return
        }
        refreshDevice()
        val memory = mutable.value.memory
        if (!memory.canLaunch) {
            notify("Minecraft için kullanılabilir bellek yetersiz.", true)
            return
        }
        // The heap is capped by the current budget. For example, a chosen 4096 with a maximum of
        // 3072 gives 3072.
        val heap = minOf(mutable.value.heapMiB, memory.maximumHeapMiB)
        gameJob = viewModelScope.launch {
            mutable.update { it.copy(message = null, gameProgress = GameProgress("Hazırlanıyor")) }
            try {
                clearAppearanceHandoff()
                // Start the hub profile refresh early so it overlaps with install work.
                val appearanceRefresh = launcherUser?.let {
                    refreshHubProfile()
                    hubProfileJob
                }
                val identity = when (mode) {
                    GameMode.DEMO -> GameIdentity.demo()
                    GameMode.OFFLINE -> GameIdentity.offline(selectedName)
                    GameMode.MICROSOFT -> {
                        mutable.update {
                            it.copy(gameProgress = GameProgress("Microsoft oturumu doğrulanıyor"))
                        }
                        // Without a stored session the launch fails with the re-login message.
                        // refresh persists any renewed tokens through minecraftVault::write.
                        val stored = minecraftVault.read()
                            ?: error("Microsoft hesabına yeniden giriş yap.")
                        val refreshed = microsoft.refresh(stored, minecraftVault::write)
                        GameIdentity(
                            refreshed.getString("name"),
                            refreshed.getString("uuid"),
                            refreshed.getString("accessToken"),
                            refreshed.getString("xuid"),
                            refreshed.getString("clientId"),
                            true
                        )
                    }
                }
                val installer = GameInstaller(getApplication<Application>())
                gameInstaller = installer
                // Touch options are applied before prepare so that the engine starts with them.
                mutable.value.touch.applyToEngine(getApplication<Application>())
                val intent = installer.prepare(
                    heap,
                    mutable.value.wifiOnly,
                    identity,
                    server,
                    settings.includeUserMods,
                    settings.experimentalShaders &&
                        GameInstaller.shaderSupportError(getApplication<Application>()) == null,
                    launcherUser?.id,
                    GameAppearanceLoader(
                        this@LauncherViewModel, useHubSkin, appearanceRefresh, wardrobeOwner, mode, launcherUser
                    )::invoke
                ) { progress ->
                    mutable.update { it.copy(gameProgress = progress) }
                }
                // Stops here if cancelled during prepare, so a cancelled launch never starts the
                // game.
                ensureActive()
                // Quits without a notice if the account changed or the session ended while files
                // were being prepared.
                if (wardrobeAccount(mutable.value)?.key != wardrobeOwner ||
                    !requireLauncherSession()
                ) {
                    return@launch
                }
                GameLoginHandoff.stop()
                val launchUser = mutable.value.user
                // Appearance is captured only for non-demo launches by an account user, and only
                // when both an origin and a canonical uuid exist. Failures are swallowed so the
                // launch continues.
                if (mode != GameMode.DEMO && launchUser != null) {
                    val appearanceOrigin = api.appearanceOrigin
                    val appearanceUuid = canonicalAppearanceUuid(identity.uuid)
                    if (appearanceOrigin != null && appearanceUuid != null) {
                        withOptionalGameAppearance {
                            ensureActive()
                            appearanceHandoff.capturePrepared(
                                account = launchUser,
                                identity = identity,
                                appearanceUuid = appearanceUuid,
                                backendOrigin = appearanceOrigin
                            )
                        }
                    }
                }
                // A game login is handed over only when the game name equals the account nickname,
                // ignoring case, and the API supports it. A null result adds no extra.
                if (mode != GameMode.DEMO && launchUser != null &&
                    identity.name.equals(launchUser.nickname, ignoreCase = true) &&
                    api.hasSession &&
                    api.supportsGameLogin
                ) GameLoginHandoff.start { GameLoginProofRequest(this@LauncherViewModel, launchUser)(it) }
                    ?.let { intent.putExtra("jozz_game_login", it) }
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // Application context.
                getApplication<Application>().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (error: CancellationException) {
                clearAppearanceHandoff()
                notify("Hazırlık durduruldu. Doğrulanmış dosyalar sonraki deneme için saklandı.")
            } catch (error: Exception) {
                clearAppearanceHandoff()
                notify(error.message ?: "Minecraft hazırlanamadı.", true)
            } finally {
                // Runs on success, failure and cancellation, so progress always disappears and
                // cancelGame finds no installer.
                gameInstaller = null
                mutable.update { it.copy(gameProgress = null) }
            }
        }
    }

    /** Fetches the account's appearance credential and writes it to the handoff file. */
    private suspend fun GameAppearanceHandoff.capturePrepared(
        account: User,
        identity: GameIdentity,
        appearanceUuid: String,
        backendOrigin: String,
    ) = coroutineScope {
        AppearanceHandoffWriter(this@LauncherViewModel, account, identity, appearanceUuid, this, backendOrigin)()
    }

    internal fun clearAppearanceHandoff() {
        // Failures are ignored, so cleanup never interrupts the flow that calls it.
        runCatching { appearanceHandoff.clear() }
    }

    /**
     * Rethrows cancellation but ignores any other failure of work.
     */
    internal suspend fun withOptionalGameAppearance(work: suspend () -> Unit) {
        try {
            work()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The game still launches without the account appearance.
        }
    }

    /**
     * Unregisters the callback registered in init and stops downloads and sign-in work that
     * outlive the scope's coroutines.
     */
    override fun onCleared() {
        connectivity.unregisterNetworkCallback(sessionNetworkCallback)
        clearAppearanceHandoff()
        gameInstaller?.cancelDownloads()
        microsoft.cancel()
    }

    /**
     * When the ABI list is empty, the label ends with the separator followed by nothing.
     */
    fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} · ${Build.SUPPORTED_ABIS.firstOrNull().orEmpty()}"
}
