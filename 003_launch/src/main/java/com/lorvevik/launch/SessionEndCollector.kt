/*
 * Collects a Boolean session flow: on false, with a user still set and no API session, it clears
 * the handoff, any running game and the hub profile, then returns the UI to login.
 */
package com.lorvevik.launch

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SessionEndCollector(private val model: LauncherViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value || model.api.hasSession || model.mutable.value.user == null) return
        model.clearAppearanceHandoff()
        model.gameJob?.takeIf(Job::isActive)?.let { model.cancelGame() }
        model.clearHubProfile()
        model.mutable.update {
            it.copy(
                user = null,
                authPanel = "login",
                route = "home",
                message = if (it.busy) it.message else "Oturumun sona erdi. Yeniden giriş yap.",
                error = !it.busy,
            )
        }
    }
}
