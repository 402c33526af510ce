/*
 * Wraps the API call that fetches a game login proof for this user and a server id.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.User

internal class GameLoginProofRequest(
    private val model: LauncherViewModel,
    private val user: User,
) {
    suspend operator fun invoke(serverId: String): String =
        model.api.gameLoginProof(user.id, serverId)
}
