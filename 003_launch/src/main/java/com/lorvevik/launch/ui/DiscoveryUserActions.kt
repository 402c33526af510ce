/*
 * Draws the action buttons for one discovered user. The first is a request button that runs the
 * shared action with setters for page and notice state. Users who have an id also get a block
 * button. The block button does not block anyone itself: it only fills a shared state holder with
 * a new peer. Both buttons follow the action's busy flag.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialDiscoveryPage
import com.lorvevik.launch.data.SocialDiscoveryUser
import com.lorvevik.launch.data.SocialPeer

internal class DiscoveryUserActions(
    private val action: SocialAction,
    private val onRequest: suspend (SocialDiscoveryUser) -> Unit,
    private val user: SocialDiscoveryUser,
    private val current: SocialDiscoveryPage,
    private val page: MutableState<SocialDiscoveryPage?>,
    private val notice: MutableState<String?>,
    private val blockPeer: MutableState<SocialPeer?>
) {
    @Composable
    operator fun invoke() {
        // Once the request went through, the user leaves the current page and a notice names them;
        // both land in state the caller owns.
        PixelButton(
            onClick = {
                action.run {
                    onRequest(user)
                    page.value = current.copy(users = current.users - user)
                    notice.value = "${user.nickname} için arkadaşlık isteği gönderildi."
                }
            },
            enabled = !action.busy,
            tone = ButtonTone.TONAL
        ) {
            Text("İstek gönder")
        }

        // Only users with a linked account can be blocked
        when (val userId = user.userId) {
            // With no id there is no block button at all, but the request button above is still
            // shown.
            null -> Unit
            else -> {
                // The peer is built from the non-null id and the user's nickname. For example, id
                // "u1" with nickname "Alex" yields SocialPeer("u1", "Alex").
                TextButton(
                    onClick = { blockPeer.value = SocialPeer(userId, user.nickname) },
                    enabled = !action.busy
                ) {
                    Text("Engelle")
                }
            }
        }
    }
}
