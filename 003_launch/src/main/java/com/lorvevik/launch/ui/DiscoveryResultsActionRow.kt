/*
 * Draws the buttons under one discovery result. The add-friend button sends the request through
 * the shared action. It then removes the user from the current page and posts a notice. The block
 * button only fills the block state, and whoever reads that state does the blocking.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.SocialDiscoveryPage
import com.lorvevik.launch.data.SocialDiscoveryUser
import com.lorvevik.launch.data.SocialPeer

private class DiscoveryResultsActionRow(
    private val action: SocialAction,
    private val onRequest: suspend (user: SocialDiscoveryUser) -> Unit,
    private val user: SocialDiscoveryUser,
    private val current: SocialDiscoveryPage,
    private val pageState: MutableState<SocialDiscoveryPage?>,
    private val noticeState: MutableState<String?>,
    private val blockPeerState: MutableState<SocialPeer?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lines after onRequest run only if it returns without throwing, so a failed request
        // leaves the page and notice as they were.
        val onClick = remember<() -> Unit>(action, onRequest, user, current) {
            {
                action.run {
                    onRequest(user)
                    // minus drops only the first entry equal to user and builds the new page from
                    // current, the page this row was given.
                    pageState.value = current.copy(users = current.users - user)
                    noticeState.value = "${user.nickname} için arkadaşlık isteği gönderildi."
                }
            }
        }
        PixelButton(
            onClick = onClick,
            enabled = !action.busy,
            tone = ButtonTone.TONAL,
            text = { Text("Arkadaş ekle") })
        // Block is offered only when the user has an id, because the SocialPeer is built from it.
        val onBlock = user.userId?.let { userId ->
            remember<() -> Unit>(userId, user) {
                {
                    blockPeerState.value = SocialPeer(userId, user.nickname)
                }
            }
        }
        if (onBlock != null)
            TextButton(
                onClick = onBlock,
                enabled = !action.busy,
                text = { Text("Engelle") })
    }
}
