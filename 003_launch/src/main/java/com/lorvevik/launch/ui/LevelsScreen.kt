/*
 * Shows a signed-in account's level progress and keeps that progress fresh with periodic
 * heartbeats. LauncherProgressionHeartbeat runs while the screen is resumed and active, and
 * returns its newest ProgressionState. The caller can pass that result to LevelsScreen as latest.
 * LevelsScreen does its own load on entry and on refresh, then shows whichever of the two states
 * was observed last. Both reset when the session account or api changes, because their remembered
 * state is keyed on those values.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.ProgressionApi
import com.lorvevik.launch.data.ProgressionState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun LauncherProgressionHeartbeat(api: AccountApi, active: Boolean): ProgressionState? {
    val foregroundAccount = api.sessionAccountId.collectAsStateWithLifecycle().value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on account and api but not on active, so the last heartbeat result stays visible after
    // heartbeats are switched off, and is cleared to null on an account switch.
    val latest = remember(foregroundAccount, api) { mutableStateOf<ProgressionState?>(null) }
    LaunchedEffect(api, foregroundAccount, active, lifecycle) {
        // With no signed-in account or while inactive, the effect ends at once and no heartbeats
        // are sent.
        val progression = foregroundAccount.takeIf { active }?.let { ProgressionApi(api, it) } ?: return@LaunchedEffect
        // The block restarts on every return to RESUMED and is cancelled when the lifecycle leaves
        // it. Each resume therefore begins a fresh session id with sequence 0.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var sessionId = UUID.randomUUID().toString()
            var sequence = 0
            while (isActive) {
                try {
                    latest.value = progression.heartbeat(sessionId, sequence)
                    // The sequence only advances after a successful heartbeat, so a failed call is
                    // retried with the same number.
                    sequence++
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so leaving RESUMED or a key change stops the loop
                    // instead of being treated as a failure.
                    throw e
                } catch (failure: ApiFailure) {
                    // An auth or not-found status ends heartbeats until the lifecycle is next
                    // resumed or a key changes.
                    if (failure.status in setOf(401, 403, 404)) return@repeatOnLifecycle
                    // On this code the session is restarted: a new id and sequence 0 are used on
                    // the next tick.
                    if (failure.code == "FOREGROUND_RESET") {
                        sessionId = UUID.randomUUID().toString()
                        sequence = 0
                    }
                } catch (_: Exception) {
                    // Other failures are retried after the next delay.
                }
                // Every path that stays in the loop, whether success or failure, waits 30 seconds
                // before the next heartbeat.
                delay(30_000)
            }
        }
    }
    return latest.value
}

@Composable
internal fun LevelsScreen(api: AccountApi, latest: ProgressionState? = null) {
    val accountId = api.sessionAccountId.collectAsStateWithLifecycle().value
    val progression = remember(api, accountId) { mutableStateOf<ProgressionState?>(null) }
    val error = remember(api, accountId) { mutableStateOf<String?>(null) }
    val refreshKey = remember(api, accountId) { mutableIntStateOf(0) }
    // Starts as true when an account is present, so the progress bar shows before the first load
    // begins.
    val loading = remember(api, accountId) { mutableStateOf(accountId != null) }
    // Bumping refreshKey restarts this effect, which cancels any load still running and starts a
    // new one.
    LaunchedEffect(api, accountId, refreshKey.intValue) {
        if (accountId == null) return@LaunchedEffect
        loading.value = true
        error.value = null
        try {
            progression.value = ProgressionApi(api, accountId).load()
        } catch (e: CancellationException) {
            throw e
        } catch (failure: ApiFailure) {
            error.value = failure.message
        } catch (_: Exception) {
            error.value = "Seviye bilgisi yüklenemedi."
        } finally {
            // Also runs on cancellation, so loading never stays stuck at true.
            loading.value = false
        }
    }
    // Newest observation wins between the heartbeat result and the loaded state.
    val state = listOfNotNull(latest?.takeIf { it.accountId == accountId }, progression.value).maxByOrNull { it.observedAt }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Seviyeler", style = MaterialTheme.typography.headlineSmall)
                if (accountId != null) {
                    TextButton({ refreshKey.intValue++ }, enabled = !loading.value) { Text("Yenile") }
                }
            }
            if (accountId == null) Text("Seviye ilerlemen için launcher hesabına giriş yap.")
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        if (state != null) {
            item {
                Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh, shape = MaterialTheme.shapes.medium) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Seviye ${state.level} · ${state.xp} XP", style = MaterialTheme.typography.titleLarge)
                        val next = state.nextLevelXp
                        // A null target, or one not above the level start, is shown as max level.
                        // This also keeps the division below away from a zero or negative span.
                        if (next == null || next <= state.levelStartXp) {
                            Text("En yüksek seviyedesin.")
                        } else {
                            // Example: start 100, next 300, xp 150 gives 50/200 = 0.25. The coerce
                            // on the following line clamps xp values that fall outside the span.
                            val progress = (state.xp - state.levelStartXp).toFloat() /
                                (next - state.levelStartXp)
                            LinearProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                            Text("Sonraki seviye için ${next - state.xp} XP" + state.nextRewardCoins?.let { " · Ödül $it launcher coini" }.orEmpty())
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Etkin launcher süresi · ${activityTime(state.launcherSeconds)}")
                    Text("Sunucuda oyun süresi · ${activityTime(state.gameSeconds)}")
                    Text("Oynanan sunucular · ${state.observedServerCount}")
                    // Today's seconds are capped at each limit, so the shown usage never exceeds
                    // the cap.
                    Text(
                        "Bugünkü XP süre sınırı · Launcher ${activityTime(state.launcherTodaySeconds.coerceAtMost(state.launcherXpCapSeconds))} / ${activityTime(state.launcherXpCapSeconds)} · Oyun ${activityTime(state.gameTodaySeconds.coerceAtMost(state.gameXpCapSeconds))} / ${activityTime(state.gameXpCapSeconds)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            item { Text("Görevler", style = MaterialTheme.typography.titleMedium) }
            // Task ids serve as lazy-list keys, so they must be unique within the list. Unknown
            // ids fall back to a generic title.
            items(state.tasks, key = { it.id }) { task ->
                val title = when (task.id) {
                    "accepted_friend" -> "İlk arkadaşlık"
                    "first_server" -> "İlk sunucu"
                    "daily_play" -> "Bugün sunucuda 30 dakika oyna"
                    "three_servers" -> "Üç farklı sunucu"
                    else -> "Görev"
                }
                val status = if (task.completed) "Tamamlandı" else "Devam ediyor"
                Text("$title · +${task.xp} XP · $status")
            }
        }
    }
}

/**
 * Uses integer division, so leftover seconds are dropped. For example, 3725 seconds gives 62
 * minutes and shows as 1 sa 2 dk, while 59 seconds shows as 0 dk.
 */
private fun activityTime(seconds: Long): String {
    val total = seconds / 60
    val hours = total / 60
    val minutes = total % 60
    return if (hours > 0) "$hours sa $minutes dk" else "$minutes dk"
}
