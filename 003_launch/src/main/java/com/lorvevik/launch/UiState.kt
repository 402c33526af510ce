/*
 * Holds one immutable snapshot of launcher screen state: session identity, navigation route, busy
 * and error flags, launch settings, servers, game progress, and login, voice and hub-profile data.
 * Every field has a default, so UiState() gives no user, the "home" route, the "login" panel and a
 * 2048 heap, and new states come only from copy. Three getters derive session presence, nickname
 * and game mode on each read.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.HubProfile
import com.lorvevik.launch.data.ServerEntry
import com.lorvevik.launch.data.TouchOptions
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.game.DeviceLoginPrompt
import com.lorvevik.launch.game.GameMode
import com.lorvevik.launch.game.GameProgress

/**
 * The getters fall back in a fixed order: with user null, localProfile "x" and gameMode null,
 * gameNickname is "x" and effectiveGameMode is null, while any non-null user with no gameMode
 * yields OFFLINE.
 */
data class UiState(
    val user: User? = null,
    val localProfile: String? = null,
    val restoring: Boolean = false,
    val busy: Boolean = false,
    val authPanel: String = "login",
    val route: String = "home",
    val message: String? = null,
    val canRetrySession: Boolean = false,
    val loginIdentity: String = "",
    val rememberLogin: Boolean = true,
    val needsLocalPassword: Boolean = false,
    val enrollmentNickname: String? = null,
    val enrollmentRequired: Boolean = false,
    val pendingConfirmationEmail: String? = null,
    val error: Boolean = false,
    val heapMiB: Int = 2048,
    val reducedMotion: Boolean = false,
    val wifiOnly: Boolean = true,
    val memory: DeviceMemory = DeviceMemory(),
    val servers: List<ServerEntry> = emptyList(),
    val gameProgress: GameProgress? = null,
    val gameMode: GameMode? = null,
    val offlineName: String = "Oyuncu",
    val microsoftName: String? = null,
    val microsoftClientId: String = "",
    val microsoftBusy: Boolean = false,
    val deviceLogin: DeviceLoginPrompt? = null,
    val touch: TouchOptions = TouchOptions(),
    val voiceTarget: VoiceTarget? = null,
    val voiceReturnRoute: String? = null,
    val hubProfile: HubProfile? = null,
    val hubProfileLoading: Boolean = false,
    val hubProfileFailed: Boolean = false
) {
    /** Launcher panelindeki oturum durumunu temsil eder: kullanici ya da yerel profil varsa true. */
    val hasLauncherSession: Boolean get() = user != null || localProfile != null
    /** Oyuna gonderilecek nick: once kullanici nicki, yoksa yerel profil, o da yoksa cevrimdisi ad. */
    val gameNickname: String
        get() = user?.nickname ?: localProfile ?: offlineName
    /** Mod secilmemisse oturum acmis kullanici icin OFFLINE kullanilir, aksi halde null. */
    val effectiveGameMode: GameMode?
        get() = gameMode ?: if (user != null) GameMode.OFFLINE else null
}

/** The wardrobe of the signed-in user, else of the local profile, with the tier its ranks give. */
internal fun wardrobeAccount(state: UiState): WardrobeAccount? =
    WardrobeAccount.from(state.user, state.hubProfile, state.localProfile)
