/*
 * Wraps the API call that fetches a game login proof for this user and a login challenge.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.User

internal class GameLoginProofRequest(
    private val model: LauncherViewModel,
    private val user: User,
) {
    suspend operator fun invoke(challenge: String): String =
        model.api.gameLoginProof(user.id, challenge)
}
