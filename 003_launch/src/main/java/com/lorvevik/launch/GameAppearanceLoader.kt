/*
 * Builds the GameAppearance for a launch: it may wait briefly for a pending hub profile, checks
 * that the wardrobe account still belongs to the expected owner, syncs wardrobe and equipped
 * cosmetics for non-demo launches with a user, and returns the account plus the hub profile when
 * hub skins are wanted.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.User
import com.lorvevik.launch.game.GameAppearance
import com.lorvevik.launch.game.GameMode
import com.lorvevik.launch.game.GameProgress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal class GameAppearanceLoader(
    private val model: LauncherViewModel,
    private val useHubSkin: Boolean,
    private val pendingHubProfile: Job?,
    private val wardrobeOwner: String?,
    private val mode: GameMode,
    private val launcherUser: User?,
) {
    suspend operator fun invoke(): GameAppearance {
        val current = model.mutable.value.hubProfile
        if (current == null || (useHubSkin && current.skin == null)) {
            pendingHubProfile?.takeIf(Job::isActive)?.let { job ->
                model.mutable.update { it.copy(gameProgress = GameProgress("Hub profili kontrol ediliyor")) }
                // Joins the pending profile job for at most 5000 ms; on timeout it goes on with
                // whatever state exists.
                withTimeoutOrNull(5_000) { job.join() }
            }
        }
        val appearanceState = model.mutable.value
        val account = wardrobeAccount(appearanceState)
        // State is re-read after the wait; it cancels if the launcher session ended or the
        // wardrobe account owner changed.
        if (!appearanceState.hasLauncherSession || account?.key != wardrobeOwner) {
            throw CancellationException()
        }
        if (mode != GameMode.DEMO && launcherUser != null && model.api.appearanceOrigin != null) {
            // A profile counts as loaded only if it is present and its load did not fail.
            val hubLoaded = appearanceState.hubProfile != null && !appearanceState.hubProfileFailed
            model.withOptionalGameAppearance { model.wardrobeAppearanceSync.publish(launcherUser.id, hubLoaded) }
            model.withOptionalGameAppearance {
                val server = model.api.appearanceEquipment(launcherUser.id)
                CosmeticPreferences(model.getApplication(), launcherUser.id).equipped = server
            }
        }
        val appearanceHubProfile = appearanceState.hubProfile
        return GameAppearance(account, if (useHubSkin) appearanceHubProfile else null)
    }
}
