/*
 * Renders one row of the discovery results list for the user at the given index. It passes that
 * user's identity and a detail label to SocialPlayerListRow, and leaves the row's trailing
 * controls to discoveryRowContent. The page, notice and blockPeer states are shared with the
 * surrounding screen, so those controls can change them and make that screen recompose.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialDiscoveryPage
import com.lorvevik.launch.data.SocialDiscoveryUser

// Row shown for one user in the discovery results list.
private class DiscoveryResultsItemContent(
    private val items: List<SocialDiscoveryUser>,
    private val accountApi: AccountApi,
    private val onProfile: (String?, String?) -> Unit,
    private val action: SocialAction,
    private val onRequest: (String, String) -> Unit,
    private val current: SocialDiscoveryPage,
    private val page: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val blockPeer: MutableState<SocialDiscoveryUser?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        val userId = item.userId
        val nickname = item.nickname
        // Entries without a launcher account are plain Minecraft accounts.
        val detail = if (item.userId == null) "Minecraft hesabı" else null
        // Profile taps pass both the id and the nickname, and either one may be null.
        val onProfileClick = { onProfile(item.userId, item.nickname) }
        SocialPlayerListRow(accountApi, userId, nickname, detail, onProfileClick) {
            discoveryRowContent(action, onRequest, item, current, page, notice, blockPeer)
        }
    }
}
