/*
 * Supplies the content for each index of a lazy list of discovered users. Each user is drawn as a
 * player row whose trailing actions come from DiscoveryUserActions. Every constructor value is
 * passed through unchanged, so all rows share the same action, page, notice and block state.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialDiscoveryPage
import com.lorvevik.launch.data.SocialDiscoveryUser
import com.lorvevik.launch.data.SocialPeer

/**
 * accountApi may be null, and it is handed to each row as it is.
 */
internal class DiscoveryUserItemContent(
    private val items: List<SocialDiscoveryUser>,
    private val accountApi: AccountApi?,
    private val onProfile: (String?, String) -> Unit,
    private val action: SocialAction,
    private val onRequest: suspend (SocialDiscoveryUser) -> Unit,
    private val current: SocialDiscoveryPage,
    private val page: MutableState<SocialDiscoveryPage?>,
    private val notice: MutableState<String?>,
    private val blockPeer: MutableState<SocialPeer?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val user = items[index]
        // The profile callback gets the id, null for an id-less user, and the nickname.
        SocialPlayerListRow(
            accountApi = accountApi,
            userId = user.userId,
            fallbackName = user.nickname,
            // Users without an account id are plain Minecraft accounts
            fallbackDetail = if (user.userId == null) "Minecraft hesabı" else null,
            onProfile = { onProfile(user.userId, user.nickname) },
            actions = { DiscoveryUserActions(action, onRequest, user, current, page, notice, blockPeer)() }
        )
    }
}
