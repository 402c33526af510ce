/*
 * Supplies the content for each index of a lazy list of blocked peers. Each call looks up the peer
 * at that index and draws a social list row with the peer's nickname and no secondary text. The
 * row's trailing slot holds a BlockedUserActions button, and every row shares the same action and
 * unblock state.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialPeer

internal class BlockedUsersItemContent(
    private val items: List<SocialPeer>,
    private val action: SocialAction,
    private val unblock: MutableState<SocialPeer?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list, so items must be the same list whose size was given
        // to it. An index outside it throws.
        val peer = items[index]
        SocialListRow(
            peer.nickname,
            null,
            // Row actions are kept as a remembered composable lambda
            trailing = { BlockedUserActions(peer, action, unblock)() }
        )
    }
}
