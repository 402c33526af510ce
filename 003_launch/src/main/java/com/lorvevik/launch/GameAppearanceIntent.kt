/*
 * Works out the appearance for a game launch: resolve waits briefly for an unfinished hub profile
 * load, cancels if the session or wardrobe owner changed, pushes appearance and ranks for non-demo
 * launches, then returns the wardrobe and optional hub skin.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.User
import com.lorvevik.launch.game.GameAppearance
import com.lorvevik.launch.game.GameMode
import com.lorvevik.launch.game.GameProgress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

private class GameAppearanceIntent(
    private val viewModel: LauncherViewModel,
    private val useHubSkin: Boolean,
    private val pendingHubProfile: Job?,
    private val wardrobeOwner: String?,
    private val mode: GameMode,
    private val launcherUser: User?,
) {
    suspend fun resolve(): GameAppearance {
        val profile = viewModel.mutable.value.hubProfile
        // Waiting only matters when the profile is missing, or the hub skin is wanted but absent.
        if (profile == null || (useHubSkin && profile.skin == null)) {
            val pending = pendingHubProfile
            // Give a still running hub profile load a short time to finish.
            if (pending?.isActive == true) {
                viewModel.mutable.update {
                    it.copy(
                        gameProgress = GameProgress("Hub profili kontrol ediliyor"),
                    )
                }
                // After 5,000 ms this gives up with null and resolution continues with whatever
                // profile state exists.
                withTimeoutOrNull(5_000, AwaitPendingHubProfile(pending))
            }
        }
        val current = viewModel.mutable.value
        val wardrobe = wardrobeAccount(current)
        // State is re-read after the wait; a lost launcher session or a different wardrobe owner
        // abandons the launch via CancellationException.
        if (!current.hasLauncherSession || wardrobe?.key != wardrobeOwner) {
            throw CancellationException()
        }
        if (mode != GameMode.DEMO && launcherUser != null && viewModel.api.appearanceOrigin != null) {
            viewModel.withOptionalGameAppearance {
                viewModel.api.updateUserGameAppearance(current)
            }
            viewModel.withOptionalGameAppearance {
                viewModel.api.putGameRanks(
                    viewModel.currencyWorkDir(),
                    DefaultGameAppearance(
                        user = launcherUser,
                        inventory = CurrencyPaths.accountProfileCatalog(viewModel.currencyWorkDir()),
                        bundledInventory = CurrencyPaths.bundledAccountProfileCatalog(viewModel.files),
                    )
                )
            }
        }
        // The hub profile is passed only when useHubSkin is true, otherwise null.
        return GameAppearance(wardrobe, current.hubProfile.takeIf { useHubSkin })
    }
}
