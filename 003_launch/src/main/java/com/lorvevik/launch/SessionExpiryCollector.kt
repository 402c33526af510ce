/*
 * Reacts to a Boolean stream by tearing down view model sign-in state: voice source, appearance
 * handoff, any active game and hub profile are cleared, then UI state is reset in one update.
 */
package com.lorvevik.launch

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Returns a signed-in user to the login page once the session is gone.
internal class SessionExpiryCollector(private val viewModel: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // All three checks must pass, so a false value while the API still holds a session, or
        // with no user loaded, does nothing.
        if (!value && !viewModel.api.hasSession && viewModel.mutable.value.user != null) {
            viewModel.voicePageSource = null
            viewModel.clearAppearanceHandoff()
            if (viewModel.gameJob?.isActive == true) viewModel.cancelGame()
            viewModel.clearHubProfile()
            viewModel.mutable.update {
                it.copy(
                    user = null,
                    authPanel = "login",
                    route = "home",
                    message = if (it.busy) it.message else "Oturumun sona erdi. Yeniden giriş yap.",
                    error = !it.busy,
                    voiceTarget = null,
                    voiceReturnRoute = null,
                )
            }
        }
    }
}
