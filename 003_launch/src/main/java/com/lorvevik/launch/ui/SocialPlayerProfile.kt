/*
 * Shows player profiles for the launcher's social screens: a dialog card, an inline panel for
 * another player or for the signed-in user, and a small head avatar. Every view loads through
 * rememberProfile, which fetches the profile and then, if the profile has a skin descriptor,
 * decodes the skin texture into the shared LRU cache. Avatar loads also share a three-permit
 * semaphore. The panel keeps a retry counter that is part of the load key, so increasing it
 * restarts the whole fetch. It also records a visit once an interactable profile of another player
 * is shown. fetchPlayerProfile picks the endpoint a profile is read from, and the details panel shows
 * what the profile service adds: likes, playstyle badges, played servers and recent visitors.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.LocalSettings
import com.lorvevik.launch.data.PlayerProfilesApi
import com.lorvevik.launch.data.loadHubSkin
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Loads a player profile, either from the social profile endpoint or from the player profiles API. */
internal suspend fun fetchPlayerProfile(
    avatar: Boolean,
    api: AccountApi,
    target: ProfileTarget
): PlayerProfile {
    val json = if (avatar) {
        api.socialPlayerProfile(target.path())
    } else try {
        PlayerProfilesApi(api).details(target.userId, target.nickname, target.own)
    } catch (failure: ApiFailure) {
        // Only a 404 falls back; any other ApiFailure status propagates unchanged.
        if (failure.status != 404) throw failure
        // Not found in the player profiles API: fall back to the social profile endpoint.
        api.socialPlayerProfile(target.path())
    }
    // Both responses must hold a "player" object, or getJSONObject throws JSONException.
    return PlayerProfile.read(json.getJSONObject("player"))
}

// Limits how many avatar profile requests run at the same time.
private val avatarRequests = Semaphore(permits = 3)

// Decoded skins keyed by their texture URL.
private val textures = LruCache<String, Bitmap>(32)

/**
 * The content scrolls vertically so a tall profile with details still fits inside the dialog, and
 * the close button sits at the end under the profile.
 */
@Composable
fun SocialPlayerCard(api: AccountApi, userId: String?, nickname: String, onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                SocialViewedProfile(api, userId, nickname, Modifier.fillMaxWidth())
                TextButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.End),
                    shape = LauncherButtonShape,
                    content = SocialPlayerProfileTexts.closeLabel,
                )
            }
        }
    }
}

@Composable
fun SocialViewedProfile(api: AccountApi, userId: String?, nickname: String, modifier: Modifier = Modifier) {
    SocialProfilePanel(
        api = api,
        target = ProfileTarget(userId, nickname),
        modifier = modifier,
    )
}

/**
 * Always loads with attempt 0, so the head never retries by itself. The fallback order is the
 * fetched skin, then the bundled preview skin, then the nickname initial.
 */
@Composable
fun SocialPlayerHead(
    api: AccountApi,
    userId: String?,
    nickname: String,
    modifier: Modifier = Modifier,
) {
    val skin = rememberProfile(
        api = api,
        target = ProfileTarget(userId, nickname),
        attempt = 0,
        avatar = true,
    ).bitmap ?: rememberBundledProfileSkin()
    if (skin != null) PlayerHead(modifier, skin, false)
    else ProfileInitials(nickname, modifier)
}

@Composable
private fun rememberBundledProfileSkin(): Bitmap? {
    val context = LocalContext.current.applicationContext
    // Starts as null and is filled asynchronously. Because it is keyed on the application context,
    // the bundled skin loads once per composition rather than on every recomposition.
    return produceState<Bitmap?>(null, context) {
        value = AppearanceStore.bundledPreviewSkin(context)
    }.value
}

@Composable
fun SocialOwnProfile(
    api: AccountApi,
    nickname: String,
    modifier: Modifier = Modifier,
    equipped: Bitmap? = null,
) {
    // A null user id with own set to true identifies the signed-in user's profile. Passing an
    // equipped skin makes the panel skip the texture download.
    SocialProfilePanel(
        api = api,
        target = ProfileTarget(null, nickname, true),
        modifier = modifier,
        equipped = equipped,
    )
}

@Composable
private fun rememberProfile(
    api: AccountApi,
    target: ProfileTarget,
    attempt: Int,
    avatar: Boolean,
    fetchTexture: Boolean = true,
): ProfileLoad {
    val signedIn by api.sessionActive.collectAsStateWithLifecycle(api.hasSession)
    // key() discards the remembered load and its LaunchedEffect whenever one of these inputs
    // changes. For example, signing in or raising attempt from 0 to 1 starts a fresh fetch from an
    // empty ProfileLoad.
    return key(api, target, signedIn, attempt, fetchTexture) {
        var load by remember { mutableStateOf(ProfileLoad()) }
        LaunchedEffect(Unit) {
            if (!signedIn) {
                load = ProfileLoad(loading = false, error = "Oyuncu profilini görmek için giriş yap.")
                return@LaunchedEffect
            }
            try {
                val fetch: suspend () -> PlayerProfile = { fetchPlayerProfile(avatar, api, target) }
                val profile = if (avatar) avatarRequests.withPermit { fetch() } else fetch()
                val descriptor = if (fetchTexture) profile.descriptor else null
                // loading stays true only while a texture is still to be fetched. When there is no
                // descriptor, or fetchTexture is false, the profile is final and the effect ends
                // here.
                load = ProfileLoad(profile = profile, loading = descriptor != null)
                if (descriptor == null) return@LaunchedEffect
                val url = descriptor.optString("url")
                // The descriptor's url is the cache key. When loadHubSkin returns null, bitmap is
                // null and the panel treats the skin as failed.
                val bitmap = textures[url] ?: loadHubSkin(descriptor)?.also { textures.put(url, it) }
                load = ProfileLoad(profile, bitmap, loading = false)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the composition or a key change stops
                // the coroutine instead of being shown as a load error.
                throw error
            } catch (error: Exception) {
                // Only ApiFailure carries an HTTP status. 404 and 401 get specific messages, and
                // any other failure, including one that is not an ApiFailure, gets the generic
                // one.
                val status = (error as? ApiFailure)?.status
                load = ProfileLoad(
                    loading = false,
                    error = when (status) {
                        404 -> "Oyuncu profili bulunamadı."
                        401 -> "Oyuncu profilini görmek için yeniden giriş yap."
                        else -> "Oyuncu profili yüklenemedi."
                    },
                )
            }
        }
        load
    }
}

@Composable
private fun SocialProfilePanel(
    api: AccountApi,
    target: ProfileTarget,
    modifier: Modifier,
    equipped: Bitmap? = null,
) {
    // The retry counter resets to 0 when the api or target changes.
    var attempt by remember(api, target) { mutableIntStateOf(0) }
    val ownedSkin = if (target.own) equipped else null
    // A panel for the user's own profile that has an equipped skin fetches only the profile, never
    // the texture.
    val (profile, bitmap, loading, error) = rememberProfile(
        api = api,
        target = target,
        attempt = attempt,
        avatar = false,
        fetchTexture = ownedSkin == null,
    )
    // The equipped skin is only shown for launcher-verified profiles.
    val displayedAppearance = ownedSkin?.takeIf { profile?.launcherVerified == true }
        ?: bitmap
        ?: rememberBundledProfileSkin()
    // The reduced-motion setting is read once per context and turns off the preview animation.
    val context = LocalContext.current
    val reducedMotion = remember(context) { LocalSettings(context).reducedMotion }
    // Set only for another player's profile whose details allow interaction. The own profile and
    // non-interactable players never produce a visit.
    val visibleProfileId = profile?.takeIf { !target.own && it.details?.canInteract == true }?.userId
    // Runs once per api, target and visible id, so recompositions do not record repeated visits.
    LaunchedEffect(api, target, visibleProfileId) {
        if (visibleProfileId != null) {
            try {
                PlayerProfilesApi(api).visit(visibleProfileId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Recording the visit is best effort.
            }
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val displayedName = profile?.nickname ?: target.nickname
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (displayedAppearance != null) PlayerHead(
                Modifier.size(36.dp).clip(MaterialTheme.shapes.small),
                displayedAppearance,
                false,
            ) else ProfileInitials(displayedName, Modifier.size(36.dp))
            Text(
                displayedName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { attempt++ }, shape = LauncherButtonShape, content = SocialPlayerProfileTexts.retryLoadLabel)
        } else if (profile == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else {
            // Example: another player's profile has a descriptor, loading has finished and bitmap
            // is null because the decode failed. missingSkin is then true, which shows the failure
            // label and the retry button. A profile marked unavailable counts the same way.
            val missingSkin = ownedSkin == null && !loading &&
                (profile.skinStatus == "unavailable" || profile.descriptor != null && bitmap == null)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        if (profile.launcherVerified) "Doğrulanmış launcher hesabı"
                        else "AuthMe oyuncusu · Launcher profili bulunamadı",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    profile.presence?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                    val rankText = when (val rank = profile.rank) {
                        null -> when (profile.hubStatus) {
                            "not_joined" -> "Oyuncu henüz Hub’a katılmamış."
                            "unlinked" -> "Doğrulanmış Hub bağlantısı yok."
                            else -> "Hub profili şu anda alınamıyor."
                        }
                        else -> "Hub rütbesi · $rank"
                    }
                    Text(
                        rankText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (profile.badges.isNotEmpty()) {
                        Text("Kazanılan simgeler", style = MaterialTheme.typography.labelLarge)
                        profile.badges.forEach { badge -> EarnedProfileIcon(badge) }
                    }
                }
                Column(Modifier.width(112.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The slim flag is used only for a fetched bitmap. When the equipped skin is
                    // shown, bitmap is always null because no texture was fetched, so the equipped
                    // and bundled skins are always drawn with the classic arm width.
                    if (displayedAppearance != null) CharacterPreview(
                        Modifier.fillMaxWidth().height(154.dp),
                        displayedAppearance,
                        bitmap != null && profile.slim,
                        !reducedMotion,
                        false,
                    ) else ProfileInitials(profile.nickname, Modifier.size(58.dp))
                    // The label order matters: the equipped skin first, then an in-progress
                    // download, then a failed skin, then a skin the profile reports as missing,
                    // and finally the default look shown when nothing applies.
                    if (ownedSkin != null) {
                        Text("Kuşanılan gardırop skini", style = MaterialTheme.typography.labelSmall)
                    } else if (bitmap == null) {
                        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                        else if (missingSkin) Text("Skin yüklenemedi", style = MaterialTheme.typography.labelSmall)
                        else if (profile.skinStatus == "missing") Text("Kayıtlı skin yok", style = MaterialTheme.typography.labelSmall)
                        else Text("Varsayılan görünüm", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            profile.details?.let {
                PlayerProfileDetailsPanel(api, profile.userId, it, target.own)
            }
            // Retry appears only for cases a refetch could change: a Hub that is unavailable or a
            // skin that failed to load. Pressing it reloads the profile and the texture together.
            if (profile.hubStatus == "unavailable" || missingSkin) {
                TextButton(onClick = { attempt++ }, shape = LauncherButtonShape, content = SocialPlayerProfileTexts.retryHubOrSkinLabel)
            }
        }
    }
}

@Composable
private fun EarnedProfileIcon(icon: EarnedIcon) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RewardThumbnail(icon.id, icon.kind, icon.rarity, Modifier.size(20.dp))
        Text(icon.name, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The caller's modifier comes first in the chain, so a size it sets (such as 58dp) overrides the
 * 36dp default. An empty nickname shows "?", and "ahmet" shows "A", uppercased with the root
 * locale to stay independent of the device language.
 */
@Composable
private fun ProfileInitials(nickname: String, modifier: Modifier) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            nickname.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
