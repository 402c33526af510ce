/*
 * Fetches an appearance credential for a user and game identity, then writes it to the appearance
 * handoff for the given origin and uuid.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.User
import com.lorvevik.launch.game.GameIdentity
import com.lorvevik.launch.game.appearanceCredential

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class AppearanceHandoffWriter(
    private val model: LauncherViewModel,
    private val user: User,
    private val identity: GameIdentity,
    private val uuid: String,
    private val scope: CoroutineScope,
    private val origin: String,
) {
    suspend operator fun invoke() {
        val appearanceCredential = model.api.appearanceCredential(user.id, user.nickname, identity, uuid)
        scope.ensureActive()
        val owner = model.mutable.value
        // The credential call suspends, so the user may have changed or logged out meanwhile;
        // cancelling here keeps a stale credential out of the handoff.
        if (owner.user?.id != user.id || !model.api.hasSession) {
            throw CancellationException()
        }
        model.appearanceHandoff.write(appearanceCredential, origin, uuid)
    }
}
